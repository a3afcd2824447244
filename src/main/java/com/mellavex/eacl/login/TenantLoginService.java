package com.mellavex.eacl.login;

import com.mellavex.ecore.server.LoginId;

/**
 * @description 多租户Login服务，可以根据路径获取当前租户id
 */
public interface TenantLoginService {
	/**
	 * The placeholder is only matched when it comes right after a "/".
	 */
	public static final String TENANTID = "{tenantid}";
	/**
	 * 转换vfs路径,如果路径包括{tenantid} 则替换成当前租户id
	 * @param login
	 * @param path
	 * @return
	 */
	public String convertVfsPath(LoginId login,String path);
	
	/**
	 * 获取当前租户id
	 * @param login
	 * @return
	 */
	public String getTenantId(LoginId login);
}
