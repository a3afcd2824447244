package com.mellavex.eacl.permission;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.role.Role;
import com.mellavex.ecore.repository.PropertySetter;
import com.mellavex.util.exp.Expression;

import java.util.Collection;

/**
 * 权限操作的监听接口
 *
 */
public interface PmServiceListener {

    /**
     * 删除权限操作之前回调方法 (拆分操作)
     *
     * @param resource
     */
    public void beforeDeletePmByResouceId(PmHost resource, String resourceid);

    /**
     * 删除权限操作之后回调方法(拆分操作)
     *
     * @param resource
     */
    public void afterDeletePmByResouceId(PmHost resource, String resourceid);
    /**
	 * 保存权限时的回调方法(拆分操作)
	 *
	 * @param resource
	 * @param newpms
	 *            是新权限，不是拒绝权限
	 */
    public void beforeSavePm( PmHost resource, Collection<Permission> newpms);

    /**
     * 保存权限后回调方法(拆分操作)
     *
     * @param resource
     * @param newpms
     *            是新权限，不是拒绝权限
     */
    public void afterSavePm( PmHost resource, Collection<Permission> newpms);
    /**
   	 * 保存权限时的回调方法
   	 *
   	 * @param resourceid
   	 * @param pms
   	 *            是新权限，不是拒绝权限
   	 * @param denyIds
   	 *            新的拒绝权限
   	 */
    public void beforeSavePm(String resourceid, Collection<Permission> pms,
			Collection<String> denyIds);

    /**
	 * 保存权限后回调方法
	 *
	 * @param resourceid
	 * @param pms
	 *            是新权限，不是拒绝权限
	 * @param denyIds
	 *            新的拒绝权限
	 */
    public void afterSavePm(String resourceid, Collection<Permission> pms,
			Collection<String> denyIds);

    /**
     * 更新资源权限之前回调方法
     *
     * @param resourceId
     *            将要变更的资源id
     * @param newId
     *            权限变更后的resourceid
     * @param isDeny
     *            是更新拒绝权限还是更新普通权限
     */
    public void beforeUpdatePm(String resourceId, String newId, boolean isDeny);

    /**
     * 更新资源权限之后回调方法
     *
     * @param resourceId
     *            将要变更的资源id
     * @param newId
     *            权限变更后的resourceid
     * @param isDeny
     *            是更新拒绝权限还是更新普通权限
     */
    public void afterUpdatePm(String resourceId, String newId, boolean isDeny);

    /**
     * 修改权限信息之前的回调
     * @param info 更新权限字段
     * @param cond 更新权限的条件
     * @param params 更新权限条件描述信息
     */
    public void beforeUpdatePm(PropertySetter info, Expression cond, Object... params);

    /**
     * 修改权限信息之后的回调
     * @param info 更新权限字段
     * @param cond 更新权限的条件
     * @param params 更新权限条件描述信息
     */
    public void afterUpdatePm(PropertySetter info, Expression cond, Object... params);

    /**
     * 添加授权执行类之前的回调
     * @param pmSubject 授权执行信息
     * @param pmlist 授权执行类操作内容
     */
    public void beforeAddPm(PmHost pmSubject, PmCollection pmlist);

    /**
     * 添加授权执行类之后的回调
     * @param pmSubject 授权执行信息
     * @param pmlist 授权执行类操作内容
     */
    public void afterAddPm(PmHost pmSubject, PmCollection pmlist);

    /**
     * 更新角色匹配权限之前的回调方法
     * @param role
     */
    public void beforeUpdateRoleMatch(Role role);

    /**
     * 更新角色匹配权限之后的回调方法
     * @param role
     */
    public void afterUpdateRoleMatch(Role role);

    /**
     * 更新用户角色的匹配权限之前的回调方法
     */
    public void beforeUpdateUserMatchRole(User user);

    /**
     * 更新用户角色的匹配权限之后的回调方法
     */
    public void afterUpdateUserMatchRole(User user);

    /**
     * 更新组织角色的匹配权限之前的回调方法
     */
    public void beforeUpdateOrgMatchRole(Org org);

    /**
     * 更新组织角色的匹配权限之后的回调方法
     */
    public void afterUpdateOrgMatchRole(Org org);

    /**
     * 删除该类中所有的缓存（此方法不改变原来的缓存模型，只是清除权限所有缓存）
     */
    public void removeCache();
}
