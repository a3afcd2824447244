// Stand-in for the platform's registration of the token-guarded REST interfaces this program serves (/api/eacl/...).
package com.mellavex.eweb.rest;

import com.mellavex.eacl.api.token.InterfaceUrl;
import com.mellavex.eacl.api.token.TokenRestInitListener;

import java.util.List;

import org.springframework.stereotype.Component;

/** The ids an app's freeLoginUrls may name; the token-issuing /api/eacl/token/ urls need no login anyway. */
@Component
public class RestInterfaceRegistry implements TokenRestInitListener {
	public String getMoudleId() {
		return "EACL";
	}

	public String getMoudleName() {
		return "用户权限";
	}

	public String getMoudleNameKey() {
		return null;
	}

	public List<InterfaceUrl> listInterfaceUrls() {
		return List.of(new InterfaceUrl("eacl_permission", "/api/eacl/permission", "权限保存与删除", null));
	}
}
