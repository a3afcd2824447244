/*
 * Persists and queries the links between users and organizations, each row holding an orgid, a
 * userid and an isprime flag that marks the user's main organization. init must run before any
 * data method, because it loads the entity mapping from a classpath XML file into info, registers
 * it with the entity manager and repairs the table, and every data method reads the entity name
 * through info. updatePrimeOrg and delete maintain the isprime flag, clearing it or promoting
 * another row so the user keeps a main organization.
 */
package com.mellavex.eacl.user.userimpl;

import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.Query;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.SessionFactory;
import com.mellavex.jdbc.orm.Update;
import com.mellavex.jdbc.orm.helper.EntityAdvFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 操作用户与组织关系对象仓库类
 */
@Component
@Scope("prototype")
public class UserOrgRepository {
    private static final Logger LOG = LoggerFactory.getLogger(UserOrgRepository.class);
    
    @Autowired
    private EntityInfoManager entityInfoManager; //实体信息管理器
    /**
     * Stays null until initRepository runs, so getEntityName throws a NullPointerException if a
     * data method is called before init.
     */
    private EntityInfo<UserOrg> info;
    @Autowired
    private SessionFactory sessionFactory; //会话工厂
    
    public EntityInfo<UserOrg> getEntityInfo(){
        return info;
      }
    
    public void init() {
        initRepository(true);
    }
    
    /**
     * Passing false skips the table repair, so the mapping is only loaded and registered.
     */
    protected void initRepository(boolean isRepairTable) {
        long start = System.currentTimeMillis();
        // Must come before addEntity and repairTable, since repairTable looks up the entity name
        // through info.
        info = loadEntityInfo(getEntityInfoConfigPath());
        
        
        entityInfoManager.addEntity(info);
        if(isRepairTable) {
            repairTable();
        }
        // Logs the entity name, the milliseconds elapsed since start and the manager's total
        // entity count.
        LOG.info(I18N.getString("com.mellavex.ecore.repository.abstractrepository.initinfo", "添加实体{0}耗时{1}毫秒，共{2}个实体", new Object[] {info.getEntityName(), System.currentTimeMillis() - start, entityInfoManager.size()}));
    }
    
    public void repairTable() {
        // Takes its session from the entity manager's factory rather than the injected
        // sessionFactory field, and the finally block closes it even when the repair throws.
        Session session= entityInfoManager.getSessionFactory().openSession();
        try{
            EntityAdvFunc.repairTable(session, getEntityName(), null);
        } finally{
            session.close();
        }
    }
    
    protected String getEntityName(){
        return  getEntityInfo().getEntityName();
    }
    
    /**
     * The leading slash makes the path resolve from the classpath root, and the stream is closed
     * quietly in finally whether loading succeeds or throws.
     */
    protected EntityInfo<UserOrg> loadEntityInfo(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        try {
            return entityInfoManager.loadEntityFrom(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
    
    /**
     * 获取实体信息配置文件路径
     * 
     * @return
     */
    protected String getEntityInfoConfigPath() {
        return "/config/org/org-user-mapping.xml";
    }
    
    /**
     * 获取当前会话
     * 
     * @return
     */
    protected Session getCurrentSession() {
        return sessionFactory.openSession();
    }
    
    
    
    public void addUserOrg(UserOrg userorg) {
        // The session is opened here and closed before this method returns. The same holds for the
        // other query and update methods below.
        Session session = getCurrentSession();
        try {
            session.add(getEntityName(), userorg);
        } finally {
            session.close();
        }
    }
    
    
    public boolean checkOrgUserExists(String orgid, String userid) {
        // An orgid that StrFunc.isNull rejects returns false at once, without opening a session.
        if (StrFunc.isNull(orgid)) {
            return false;
        }
        
        Session session = getCurrentSession();
        try {
            Query<UserOrg> executer = session.createQuery(UserOrg.class,getEntityName());
            QueryResult<UserOrg> result = executer.query(new Expression("orgid=? and userid=?"), null, new Object[] {orgid, userid});
            // Only a count of exactly one counts as existing, so two duplicate rows for the same
            // pair return false, just as zero rows do.
            return result.calcTotalCount() == 1;
        } finally {
            session.close();
        }
    }
    
    
    /**
     * 修改用户的主组织关系
     * 
     * @param user
     */
    public void updatePrimeOrg(User user) {
        Session session  = getCurrentSession();
        try {
            Update<UserOrg> updateExecuter  = session.createUpdate(UserOrg.class,getEntityName());
            // Clearing the flag on every row of the user first and then setting it on the row
            // matching orgid leaves at most one main row. Doing the steps in the other order would
            // clear the new main row. If user.getOrgid() matches no row, the user is left with no
            // main organization.
            updateExecuter.setPropertyValue("isprime", false);
            updateExecuter.setCondition(new Expression("userid=?"), new Object[] {user.getUserid()});
            updateExecuter.executeUpdate();
            
            //上层应该保证只能修改一个组织
            //再修改主组织
            updateExecuter.setPropertyValue("isprime", true);
            updateExecuter.setCondition(new Expression("orgid=? and userid = ?"), new Object[] {user.getOrgid(), user.getUserid()});
            updateExecuter.executeUpdate();
        } finally {
            session.close();
        }
    }
    
    /**
     * 用户所在组织关系
     * 
     * @param userid
     * @param containMainOrg
     * @return
     */
    public List<UserOrg> listOrgs(String userid, boolean containMainOrg) {
        String exp = "";

        if (containMainOrg) {
            exp = "userid=?";
        } else {
            // With containMainOrg false, only rows whose isprime column holds '0' are returned,
            // which excludes the main organization.
            exp = "userid=? and isprime='0'";
        }
        Session session = getCurrentSession();
        try {
            Query<UserOrg> query  = session.createQuery(UserOrg.class,getEntityName());
            QueryResult<UserOrg> result =  query.query(new Expression(exp), null, new Object[] {userid});

            return result.list(-1, -1);
        } finally {
            session.close();
        }
    }
    
    
    /**
     * 删除组织和用户的关系，如果是主组织，则将一个附组织设为主组织
     * 
     * @param orgid
     * @param userid
     * @return 新的主组织关系
     */
    public UserOrg delete(String orgid, String userid) {
        Session session  = getCurrentSession();
        try {
            //删除该关系
            session.delete(getEntityName(), new Expression("orgid=? and userid=?"), new Object[] {orgid, userid});

            //列出用户所有关系
            List<UserOrg> orgs = listOrgs(userid, true);
            
            // The listing above runs in a separate session opened by listOrgs while this one stays
            // open. When no row remains for the user, null is returned and no promotion happens.
            if (orgs == null || orgs.isEmpty()) {
                return null;
            }
            
            // 已有主组织关系则直接返回
            for (UserOrg userOrg : orgs) {
                // If the deleted row was not the main one, the remaining main row is found here
                // and returned unchanged.
                if (userOrg.isIsprime()) {
                    return userOrg;
                }
            }
            
            //没有主组织关系，将第一个附组织设为主组织
            Update<UserOrg> updateExecuter  = session.createUpdate(UserOrg.class,getEntityName());
            updateExecuter.setPropertyValue("isprime", true);
            
            // Example: a user linked to A (main), B and C who loses A keeps B and C, both with
            // isprime false, so the first listed row, say B, is promoted and returned. Which row
            // is first depends on the query's result order, since no sort is given.
            UserOrg userOrg = orgs.get(0);
            updateExecuter.setCondition(new Expression("orgid=? and userid=?"), new Object[] {userOrg.getOrgid(), userid});
            updateExecuter.executeUpdate();

            return userOrg;
        } finally {
            session.close();
        }
    }
  
    
    /**
     * 清理表数据
     */
    public void clear() {
        Session session = getCurrentSession();
        try {
            // Unlike the call in delete, this delete has no condition, so it targets every row of
            // the entity.
            session.delete(getEntityName());
        } finally {
            session.close();
        }
    }

  
}
