/*
 * Constants for the EACL module. The resource types pair the module id with a type number, a
 * default label and an i18n key. Resource ids are written as module id, number and name joined by
 * $. Two paths are kept for saving and restoring, differing only by the trailing *.
 */
package com.mellavex.eacl.resource;

import com.mellavex.ecore.resource.ResourceConst;
import com.mellavex.ecore.resource.ResourceType;

public abstract class EaclResourceConst extends ResourceConst {

	/**
	 * Every resource type and resource id below begins with this module id.
	 */
	public static final String MOUDLE_ID = "EACL";

	public static final ResourceType RES_TYPE_ORG = new ResourceType(MOUDLE_ID, 1, "机构", "com.mellavex.eacl.resource.eaclresourceconst.org");

	/**
	 * EaclAuthTreeHelper.check compares node types with this type's number, so changing it changes
	 * which nodes pass there. The EACL$9$ prefix of RES_PERSONAL matches that helper's filter
	 * type.
	 */
	public static final ResourceType RES_TYPE_USER = new ResourceType(MOUDLE_ID, 2, "用户", "com.mellavex.eacl.resource.eaclresourceconst.user");

	/**
	 * 角色
	 */
    public static final ResourceType RES_TYPE_ROLE = new ResourceType(MOUDLE_ID, 4, "角色", "com.mellavex.eacl.resource.eaclresourceconst.role");
	/**
	 * 用户权限配置
	 */
	public static final String RES_USERPERMISSION = "EACL$16$userpermission";
	/**
	 * 用户机构配置
	 */
	public static final String RES_USERORG = "EACL$16$userorg";
	/**
	 * 角色权限管理
	 */
	public static final String RES_ROLEMGR = "EACL$16$rolemgr";
	/**
	 * 权限验证设置
	 */
	public static final String RES_PERMISSIONVERIFY = "EACL$16$permissionverify";
	/**
	 * 机构集合设置
	 */
	public static final String RES_ORGSET = "EACL$16$orgset";
	/**
	 * 机构属性配置
	 */
	public static final String RES_ORGCFG = "EACL$16$orgcfg";
	/**
	 * 免权限菜单
	 */
	public static final String RES_FREEACCESS = "EACL$16$freeaccess";
	/**
	 * 个人菜单
	 */
	public static final String RES_PERSONAL = "EACL$9$personal";
	
	/**
	 * token管理资源
	 */
	public static final String RES_TOKEN = "EACL$16$token";

	/** eacl 保存路径 */
	public static final String VFSSAVEPATH = "/root/products/eacl/*";
	/** eacl 还原路径 */
	public static final String VFSRESTPATH = "/root/products/eacl/";
}
