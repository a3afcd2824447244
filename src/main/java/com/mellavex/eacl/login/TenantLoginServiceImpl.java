/*
 * Resolves a "{tenantid}" placeholder in virtual file system paths from the login's "tenantid"
 * property, and reads that property for callers.
 */
package com.mellavex.eacl.login;

import com.mellavex.ecore.server.LoginId;
import com.mellavex.util.StrFunc;

import org.springframework.stereotype.Component;

/**
 * @description 多租户Login服务，可以根据路径获取当前租户id
 */
@Component
public class TenantLoginServiceImpl implements TenantLoginService {

	/**
	 * Only the first "/{tenantid}" is replaced: "/a/{tenantid}/b" becomes "/a/t1/b" for tenant t1,
	 * or "/a/b" when the tenant id is missing. A placeholder with no preceding "/" is left
	 * unchanged.
	 */
	@Override
	public String convertVfsPath(LoginId login, String path) {
		// 如果是空路径，直接返回，如果登录对象是空的，也直接返回
		if (StrFunc.isNull(path) || login == null) {
			return path;
		}

		int tenantIdx = path.indexOf("/" + TENANTID);
		if (tenantIdx < 0) {
			return path;
		}

		// 获取租户id
		String tenantid = (String) login.getProperty("tenantid", String.class);
		if (StrFunc.isNull(tenantid)) {// 如果为空，则删除"{tenantid}"
			return path.substring(0, tenantIdx) + path.substring(tenantIdx + TENANTID.length() + 1);
		} else {// 否则将"{tenantid}"替换为真实的租户id
			return path.substring(0, tenantIdx) + "/" + tenantid + path.substring(tenantIdx + TENANTID.length() + 1);
		}

	}

	@Override
	public String getTenantId(LoginId login) {
		String tenantid = (String) login.getProperty("tenantid", String.class);
		return tenantid;
	}

}
