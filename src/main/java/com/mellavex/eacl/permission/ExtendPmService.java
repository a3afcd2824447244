package com.mellavex.eacl.permission;

import com.mellavex.eacl.Login;

import java.util.Collection;

import org.json.JSONObject;

/**
 * @description 提供扩展权限接口，实现扩展权限信息的具体CRUD，给出某个用户在资源树中具体节点的权限。
 */
public interface ExtendPmService {

    /**
     * 返回扩展权限操作
     * @return
     */
    public String getOper();

    /**
     * 存储扩展权限
     * @param pms
     * @param pmHost 权限主体
     */
    public void saveExpPermission(Collection<? extends Permission> pms,
                                  PmHost pmHost);

    /**
     * 删除权限主体的扩展权限
     * @param authtype
     * @param authid
     */
    public void deleteExtPermission(int authtype, String authid);

    /**
     * 获取所给权限主体的权限
     * @param hosts
     */
    public Collection<? extends Permission> listPms(Collection<PmHost> hosts);

    /**
     * 创建扩展权限校验器.
     * @param login
     * @return
     */
    public <T extends ExtendPmChecker> T createPmChecker(Login login);
    /**
     * Same as the Login overload, for callers that have only a user id.
     */
    public <T extends ExtendPmChecker> T createPmChecker(String userid);
    

    /** 创建一个新权限，用来新增一个扩展权限**/
    public Permission createPermission(JSONObject json);

    /**清理缓存**/
    public void clearCache();

    /**
     * 返回扩展权限所使用的表名称，可多个表，用于修改资源id
     * @return 存有扩展权限的表的名称
     */
    public String[] getTablesName();
    
}
