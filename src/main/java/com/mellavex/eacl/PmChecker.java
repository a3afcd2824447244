package com.mellavex.eacl;

import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.ecore.resource.ResourceId;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Resource permission checks for one login.
 */
public interface PmChecker {

	/**
	 * 回调结果，后续是否需要继续校验（资源树过滤、查询列表过滤相关需要区别校验composite类型和hide类型的资源）
	 * 当前回调没有结果
	 */
	public final int CHECK_CONTINUE = 0;
	
	/**
	 * 还有可能是hide 且校验结果是成功，还需要继续走权限校验的流程
	 */
	public final int CHECK_RETURN_OK = 1;
	
	/**
	 * 当前回调的校验结果是失败的，不再继续往下校验
	 */
	public final int CHECK_RETURN_NO = -1;
	
	/**
	 * 根据资源ID、资源类型及操作密钥来对资源权限进行校验，返回true代表有权限，反之
	 * 		vcp权限校验优先于全局的管理员过滤
	 * @param resourceid
	 * @param resourcetype
	 * @return
	 */
	public boolean check(ResourceId resourceid, String resourcetype);
	
	/**
	 * 根据资源ID、资源类型及操作密钥来对资源权限进行校验，返回true代表有权限，反之
	 * 		是否需要校验管理员，如果为true，优先校验管理员再进行vcp维度的权限校验，否则是只进行vcp维度的校验
	 * @param resourceid
	 * @param resourcetype
	 * @param checkAdministration
	 * @return
	 */
	public boolean check(ResourceId resourceid, String resourcetype, boolean checkAdministration);
	
	/**
	 * 根据资源ID、资源类型及操作密钥来对资源权限进行校验，返回true代表有权限，反之
	 * @param resourceid
	 * @param vcps
	 * @param resourcetype
	 * @return
	 */
	public boolean check(ResourceId resourceid, Collection<ResourceId> vcps, String resourcetype);
	
	/**
	 * 根据资源ID、资源类型及操作密钥来对资源权限进行校验，返回true代表有权限，反之
	 * @param resourceid
	 * @param vcps
	 * @param resourcetype
	 * @param checkAdministration
	 * @return
	 */
	public boolean check(ResourceId resourceid, Collection<ResourceId> vcps, String resourcetype, boolean checkAdministration);
	
	/**
	 * 根据资源标识、资源类型及操作密钥来对资源权限进行校验，返回true代表有权限，反之
	 * @param reskey
	 * @param resourcetype
	 * @return
	 */
	public boolean check(String reskey, String resourcetype);
	
	/**
	 * 根据资源标识、资源类型及操作密钥来对资源权限进行校验，返回true代表有权限，反之
	 * @param reskey
	 * @param resourcetype
	 * @param checkAdministration
	 * @return
	 */
	public boolean check(String reskey, String resourcetype, boolean checkAdministration);
	
	/**
	 * 根据资源标识、资源类型及操作密钥来对资源权限进行校验，返回true代表有权限，反之
	 * @param reskey
	 * @param resourcetype
	 * @param defaultCheckResult
	 * @return
	 */
	public boolean check(String reskey, String resourcetype, int defaultCheckResult);
	
	/**
	 * 根据资源ID、资源类型及操作密钥来对资源权限进行校验，返回true代表有权限，反之
	 * @param resourceid
	 * @param resourcetype
	 * @param defaultCheckResult
	 * @return
	 */
	public boolean check(ResourceId resourceid, String resourcetype, int defaultCheckResult);
	
	/**
	 * 获取当前用户在所有corp下的权限
	 * getOrgResouceids
	 */
	public Set<String> getOrgResouceids();

	/**
	 * Tests whether the current user holds the role with this code.
	 */
	public boolean containsRole(String rolecode);

	/**
	 * 获取所有权限
	 * @return
	 */
	public List<PmCollection> getAllPm();

}
