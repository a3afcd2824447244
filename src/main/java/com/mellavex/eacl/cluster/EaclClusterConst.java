/*
 * String codes sent as the oper parameter of EACL cluster sync messages.
 * EaclClusterResourceSyncHandler.handle compares the incoming oper with each code to choose what
 * to reload, and it ignores a code that matches none.
 */
package com.mellavex.eacl.cluster;

public class EaclClusterConst {
	public static final String OPER_ORGCONFIG = "orgconfig";//组织机构配置
	public static final String OPER_BASECONFIG = "baseconfig";//基础配置
	public static final String OPER_SYNUSERFIELD = "userfield";//用户同步属性
	public static final String OPER_SYNORGFIELD = "orgfield";//机构同步属性
	public static final String OPER_ORGAUDIT = "orgaudit";//操作日志配置
	public static final String OPER_USERPW0DSECURITYMGR = "userpw0dsecuritymgr";//密码策略
	public static final String OPER_PM = "permission";//权限
	public static final String OPER_BACKUPEACL = "backupeacl";//备份还原
	public static final String OPER_CHANGEPW0D = "changepw0d";//修改系统安全管理员密码
	/**
	 * These two cache codes carry extra message parameters: operation and userid for this one,
	 * isCleanUser for the next one.
	 */
	public static final String OPER_USERSERVICECACHE = "userservicecache";//虚机机构用户缓存的刷新
	public static final String OPER_ORGRSERVICECACHE = "orgservicecache";//虚机机构缓存的刷新
	public static final String OPER_ROLERELATIONCACHE = "rolerelationcache";//角色缓存的刷新
}
