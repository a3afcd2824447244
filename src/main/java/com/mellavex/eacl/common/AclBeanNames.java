/*
 * Holds the string names of EACL components, so code can refer to them through one shared
 * constant: the user and org services with their tree and third-party variants, the repositories,
 * the test connection classes and the role components. Each value must be used exactly as written.
 * Case differs between entries: the factory, config and service names start lowercase, while the
 * repository and test names start uppercase.
 */
package com.mellavex.eacl.common;

public class AclBeanNames {

	/**
	 * UserOrgServiceFactory类的名称
	 */
	public static final String UserOrgServiceFactory = "userOrgServiceFactory";

	/**
	 * OrgConfig类的名称
	 */
	public static final String OrgConfig = "orgConfig";
	/**
	 * OrgServiceTree类的名称
	 */
	public static final String OrgServiceTree = "orgServiceTree";
	/**
	 * OrgServiceScTree类的名称
	 */
	public static final String OrgServiceScTree = "orgServiceScTree";
	/**
	 * OrgServiceThirdTree类的名称
	 */
	public static final String OrgServiceThirdTree = "orgServiceThirdTree";
	/**
	 * UserServiceImpl类的名称
	 */
	public static final String UserServiceImpl = "userServiceImpl";
	/**
	 * 第三方组织机构管理实现类UserServiceThird
	 */
	public static final String UserServiceThirdImpl = "userServiceThirdImpl";
	/**
	 * 第三方组织机构管理实现类OrgTreeRepository
	 */
	public static final String OrgTreeRepository = "OrgTreeRepository";
	/**
	 * 第三方组织机构管理实现类OrgScTreeRepository
	 */
	public static final String OrgScTreeRepository = "OrgScTreeRepository";
	/**
	 * 第三方组织机构管理实现类OrgThirdTreeRepository
	 */
	public static final String OrgThirdTreeRepository = "OrgThirdTreeRepository";
	/**
	 * 第三方组织机构管理实现类UserRepositoryImpl
	 */
	public static final String UserRepositoryImpl = "UserRepositoryImpl";
	/**
	 * 第三方组织机构管理实现类ThirdDbUserRepository
	 */
	public static final String ThirdDbUserRepository = "ThirdDbUserRepository";
	/**
	 * 第三方组织机构管理测试连接类TestThirdDbUserRep
	 */
	public static final String TestThirdDbUserRep = "TestThirdDbUserRep";
	/**
	 * 第三方组织机构管理测试连接类ThirdDbUserService
	 */
	public static final String TestThirdDbUserSer = "ThirdDbUserTestSer";
	/**
	 * 第三方组织机构管理测试连接类ThirdDbOrgTestSer
	 */
	public static final String ThirdDbOrgTestSer = "ThirdDbOrgTestSer";
	/**
	 * 第三方组织机构管理测试连接类ThirdDbOrgTestRep
	 */
	public static final String ThirdDbOrgTestRep = "ThirdDbOrgTestRep";
	/**
	 * aclLogin类的名称
	 */
	public static final String AclLogin = "aclLogin";

	/**
	 * Role component names, which have no Javadoc; RoleRelationCache starts uppercase and the
	 * other three start lowercase.
	 */
	public static final String RoleRelationCache = "RoleRelationCache";
	public static final String RoleServiceThird = "roleServiceThird";
	public static final String RoleServiceImpl = "roleServiceImpl";
	public static final String RoleConfigMgr = "roleConfigMgr";

}
