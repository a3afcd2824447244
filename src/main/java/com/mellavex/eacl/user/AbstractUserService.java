/*
 * Template for user services. Each public write wraps an abstract do* hook with listener before
 * and after callbacks. It then drops cached user data locally and, when clustered, sends a
 * userservicecache message for the EACL resource. Single-user changes send removeOne with the user
 * id and call cleanCacheByUserid; imports send removeAll and call cleanCache. Both cleaning hooks
 * are empty here, so any caching lives in subclasses, and every method runs under the REQUIRED
 * transaction set on the class.
 */
package com.mellavex.eacl.user;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.OrgConfig;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.message.ClusterMessage;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.repository.QueryList;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.exception.Exception4I18N;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 附加事务的抽象类，提供事务等功能.<br>
 */
@Transactional(propagation = Propagation.REQUIRED)
public abstract class AbstractUserService implements UserService {

    @Autowired
    private UserServiceListenerContainer listener;
    @Autowired
    private EntityInfoManager entityInfoManager;
    @Autowired
    private Cluster cluster;

    protected OrgConfig getOrgConfig() {
        return SpringContextHolder.getBean(UserOrgServiceFactory.class).getOrgConfig();
    }

    protected abstract AbstractUserRepository getUserRepository();

    /**
     * Opens a new session on the data source named by the organisation config on every call.
     */
    protected Session getSession() {
        return entityInfoManager.getSessionFactory(getOrgConfig().getDsname()).openSession();
    }

    @Override
    public void destroy() {
        getUserRepository().distory();
    }

    /**
     * Here the local cache is cleared before the cluster message, the reverse of add, delete and
     * modify. The user id comes from the UserOrg link.
     */
    @Override
    public void addUserOrg(UserOrg userorg) {
        listener.beforeAddUserOrg(userorg);

        doAddUserOrg(userorg);

        listener.afterAddUserOrg(userorg);

        String userid = userorg.getUserid();

        cleanCacheByUserid(userid);
        if (cluster.isCluster()) {
            //当集群时向集群发送一个消息
            ClusterMessage param = ClusterMessage.create();
            param.setParam("operation", "removeOne");
            param.setParam("userid", userid);
            cluster.syncResource("EACL", null,
                    "userservicecache", param);
        }
    }

    protected abstract void doAddUserOrg(UserOrg userorg);

    @Override
    public PageResult<User> findAll(PageRequest req, QueryList fieldList, Expression condition, Object... params) {
        return getUserRepository().findAll(req, fieldList, condition, params);
    }

    /**
     * The cache key here is user.getId(), while modify uses getUserid().
     */
    @Override
    public void add(User user) {

        listener.beforeAdd(user);

        doAdd(user);

        listener.afterAdd(user);

        String userid = user.getId();
        if (cluster.isCluster()) {
            //当集群时向集群发送一个消息
            ClusterMessage param = ClusterMessage.create();
            param.setParam("operation", "removeOne");
            param.setParam("userid", userid);
            cluster.syncResource("EACL", null,
                    "userservicecache", param);
        }
        cleanCacheByUserid(userid);
    }

    protected abstract void doAdd(User user);

    /**
     * beforeDelete sees the lookup result even when it is null; a missing user then ends the call
     * with no delete, no afterDelete and no cache messages. When doDelete returns true,
     * afterDelete is skipped and the PmService permission cache is cleared instead.
     */
    @Override
    public void delete(String orgid, String userid) {
        User user = query(userid, false);
        listener.beforeDelete(user, orgid);

        if (user == null) {
            return;
        }
        boolean hasOrg = doDelete(orgid, userid);

        if (!hasOrg) {
            listener.afterDelete(user, orgid);
        } else {
            PmService pmService = SpringContextHolder.getBean(PmService.class);
            pmService.removeCache();
        }

        if (cluster.isCluster()) {
            //当集群时向集群发送一个消息
            ClusterMessage param = ClusterMessage.create();
            param.setParam("operation", "removeOne");
            param.setParam("userid", userid);
            cluster.syncResource("EACL", null,
                    "userservicecache", param);
        }
        cleanCacheByUserid(userid);
    }

    protected abstract boolean doDelete(String orgid, String userid);

    @Override
    public void modify(User user) {
        listener.beforeModify(user);

        doModify(user);

        listener.afterModify(user);

        String userid = user.getUserid();
        if (cluster.isCluster()) {
            //当集群时向集群发送一个消息
            ClusterMessage param = ClusterMessage.create();
            param.setParam("operation", "removeOne");
            param.setParam("userid", userid);
            cluster.syncResource("EACL", null,
                    "userservicecache", param);
        }
        cleanCacheByUserid(userid);
    }

    protected abstract void doModify(User user);

    @Override
    public User query(String userid, boolean throwIfNotExists) {
        User user = doQuery(userid);
        if (user == null && throwIfNotExists) {
            ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.abstractuserservice.usernotexit", "用户代码：{0}不存在！", userid);
        }
        return user;
    }

    protected abstract User doQuery(String userid);

    @Override
    public void importUsers(InputStream in, Map<String, Object> options) throws Exception {
        if (in == null || options == null) {
            ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.abstractuserservice.importparacantnull", "导入用户参数不能为空");
        }

        // 导入方式：1 删除上次导入用户，2 覆盖方式导入,即修改已存在的用户
        boolean clearuser = StrFunc.parseInt(options.get("opt"), 1) == 1;
        // opt defaults to 1 when absent, and only 1 gives clearuser true. For example, opt 2
        // passes false to both import callbacks.
        listener.beforeImportUsers(clearuser);

        doImportUsers(in, options);

        listener.afterImportUsers(clearuser);

        // An import can touch many users, so the whole cache is dropped on every node with
        // removeAll.
        if (cluster.isCluster()) {
            //当集群时向集群发送一个消息
            ClusterMessage param = ClusterMessage.create();
            param.setParam("operation", "removeAll");
            cluster.syncResource("EACL", null,
                    "userservicecache", param);
        }
        cleanCache();
    }

    protected abstract void doImportUsers(InputStream in, Map<String, Object> options) throws Exception;


    /**
     * The old password is checked only when the logged-in id equals userid, so changing another
     * user's password skips that check. The new password must differ from the stored one. The save
     * goes straight to the repository, so doModify and the modify callbacks do not run.
     */
    @Override
    public void changePassword(Login login, String userid, String oldpass, String newpass) throws Exception {
        User user = query(userid, true);

        // 判断原始密码对不对
        if (StrFunc.compareStr(login.getId(), userid) && !StrFunc.comparePassword(oldpass, user.getPassword())) {
            throw new Exception4I18N("com.mellavex.eacl.user.abstractuserservice.passwordwrong", "修改密码失败，原始密码错误");
        }
        // 检查修改后的密码不能和旧密码相同
        if (StrFunc.comparePassword(user.getPassword(), newpass)) {
            throw new Exception4I18N("com.mellavex.eacl.user.abstractuserservice.oldpwdsame2pwd", "修改密码失败，修改后的密码与修改前的密码一致");
        }
        user.setPassword(newpass);
        // One Calendar instance sets both the password and general modification times, so the two
        // are equal.
        Calendar today = Calendar.getInstance();
        user.setLastpwdmodifytime(today);
        user.setLastmodifytime(today);

        // 修改密码
        getUserRepository().save(user);

        //集群往其他节点发送事件，删除缓存
        if (cluster.isCluster()) {
            //当集群时向集群发送一个消息
            ClusterMessage param = ClusterMessage.create();
            param.setParam("operation", "removeOne");
            param.setParam("userid", userid);
            cluster.syncResource("EACL", null,
                    "userservicecache", param);
        }
        cleanCacheByUserid(userid);
    }

    /**
     * Compares the encrypted forms of the given and stored passwords rather than the raw strings.
     */
    @Override
    public boolean checkPassword(User user, String pwd) {
        return StrFunc.compareStr(StrFunc.encryptPassword(pwd),
                StrFunc.encryptPassword(user.getPassword()));
    }

    /**
     * Returns null here, so U-key lookups through UkeyServiceImpl find no organisation user unless
     * the concrete service overrides this.
     */
    @Override
    public User getUserByUkeyNo(String serialNo) {
        return null;
    }

    @Override
    public PageResult<User> findAll(PageRequest pageRequest) {

        return getUserRepository().findAll(pageRequest);
    }

    // 缓存清理
    @Override
    public void cleanCache() {


    }

    /**
     * Empty here although every single-user write above calls it; a subclass that caches users
     * hooks in by overriding this and cleanCache.
     */
    @Override
    public void cleanCacheByUserid(String userid) {

    }

    /**
     * The cast assumes the repository's metadata is a UserEntityInfoBean.
     */
    @Override
    public UserEntityInfoBean getEntityInfo() {

        return (UserEntityInfoBean) getUserRepository().getEntityInfo();
    }
}
