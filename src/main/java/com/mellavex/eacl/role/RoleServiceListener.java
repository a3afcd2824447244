/*
 * Hooks invoked through RoleServiceListenerContainer. RoleServiceImpl calls each before hook ahead
 * of its repository write and each after hook once that write is done.
 */
package com.mellavex.eacl.role;

/**
 * <p>
 * Title: RoleServiceListener
 * </p>
 * <p>
 * Description: 角色服务监听器。
 */
public interface RoleServiceListener {

    public void beforeAdd(Role role);

    public void afterAdd(Role role);

    public void beforeDelete(Role role);

    public void afterDelete(Role role);

    public void beforeModify(Role role);

    public void afterModify(Role role);
}
