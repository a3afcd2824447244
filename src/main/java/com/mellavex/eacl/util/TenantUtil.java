/*
 * Reads tenant data kept as properties on a LoginId. The "tenantid" property both decides whether
 * a login belongs to a tenant and supplies its id, and the "tenantresids" map links a parent
 * resource id to the tenant's own resource id. VFS path conversion is handed to
 * TenantLoginService.
 */
package com.mellavex.eacl.util;

import com.mellavex.eacl.login.TenantLoginService;
import com.mellavex.ecore.server.LoginId;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.StrFunc;

import java.util.HashMap;
import java.util.Map;

public class TenantUtil {

	public static final String TENANTID = "{tenantid}";

	/**
	 * 获取vfs盘路径
	 * 
	 * @param login
	 * @param path
	 * @return
	 */
	public static String convertVfsPath(LoginId login, String path) {
		return ((TenantLoginService) SpringContextHolder.getBean(TenantLoginService.class)).convertVfsPath(login, path);
	}

	/**
	 * 判断是否是租户用户
	 * 
	 * @param login
	 * @return
	 */
	public static boolean isTenant(LoginId login) {
		// A login counts as a tenant exactly when StrFunc.isNull is false for its tenantid
		// property.
		return !StrFunc.isNull((String) login.getProperty("tenantid", String.class));
	}

	/**
	 * 获取租户id
	 * 
	 * @param login
	 * @return
	 */
	public static String getTenantId(LoginId login) {
		return (String) login.getProperty("tenantid", String.class);
	}

	/**
	 * 根据父资源id 获取当前租户下隔离资源id
	 * 
	 * @param login
	 * @param parentRes
	 * @return
	 */
	public static String getTenantResByParentId(LoginId login, String parentRes) {
		Map<String, String> tenantres = (Map<String, String>) login.getProperty("tenantresids", HashMap.class);
		// Returns null when the login has no tenantresids map or the map has no entry for
		// parentRes.
		if (tenantres != null && tenantres.containsKey(parentRes)) {
			return (String) tenantres.get(parentRes);
		}
		return null;
	}
}
