package com.mellavex.eacl.permission;

import java.util.Collection;
import java.util.Map;

/**
 * 
 * @description 提供扩展权限接口与业务权限交互，它负责维护各个扩展权限接口，实现以操作为单位的扩展权限与业务权限拼装查询
 */
public interface ExtendPmManager {

    /**
     * 根据操作获取扩展权限接口实现，未找到该操作的实现时返回空。
     * @param oper
     * @return
     */
    public ExtendPmService getExpOperPermissionByOper(String oper);

    /**
     * 返回所有的扩展权限接口实现
     * @return
     */
    public ExtendPmService[] getAllExtendPmService();
    
    /**
     * 返回包含所有扩展权限操作的map：key为操作.
     * @return
     */
    public Map<String, Collection<Permission>> getOperPermissionMap();
    
    /**清理缓存**/
    public void clearCache();

}
