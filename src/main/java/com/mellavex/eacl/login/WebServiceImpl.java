/*
 * Exposes the current request's Login, obtained through WebUtils, via the WebService interface,
 * along with its id, or null when no one is logged in.
 */
package com.mellavex.eacl.login;

import com.mellavex.eacl.WebUtils;
import com.mellavex.ecore.server.LoginId;
import com.mellavex.ecore.server.WebService;

import org.springframework.stereotype.Component;

@Component
public class WebServiceImpl implements WebService {

	public LoginId getLoginIdObj() {
		return WebUtils.getLogin();
	}

	@Override
	public String getLoginId() {
		LoginId login = getLoginIdObj();
		if(login==null){
			return null;
		}
		return login.getId();
	}

}
