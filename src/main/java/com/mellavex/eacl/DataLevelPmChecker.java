package com.mellavex.eacl;

/**
 * 获取用户信息和用户的corpid权限信息
 */
public interface DataLevelPmChecker {

	/**
	 * 查询用户隶属机构和顶级机构的有效的数据级别权限，根据用户可以存在多个corp权限，
	 * 需要注意的是，corp权限和corpids在数据结构上是不同的，corp指的是某个corp下的全部下级组件，corpids只是corp维度的多选
	 * @param userId
	 * @param orgId
	 * @return
	 */
	public DataPermission getDataLevelPermission(String userId,String orgId) throws Exception;
	
	/**
	 * 查询用户指定的级别范围，确定本用户不需要机构归属信息，例如系统中登陆用户，报表加载服务特定定时任务
	 * @param authUser
	 * @return
	 */
	public DataPermission getSelfDataLevelPermission(String authUser) throws Exception;
}
