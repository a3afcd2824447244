/*
 * Asks each LoginForward bean, in the order of the injected array, for an address and returns the
 * first one StrFunc.isNull does not reject, so an earlier bean wins over later ones for the same
 * call.
 */
package com.mellavex.eacl.login;

import com.mellavex.eacl.Login;
import com.mellavex.util.StrFunc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 登录转向扩展的容器：按顺序询问LoginForward Bean，取第一个非空地址；都没有时返回null，由调用者使用缺省地址
 */
@Component
public class LoginForwardContainer {

	/**
	 * Stays null when no LoginForward bean is registered, which is why both methods test it before
	 * looping.
	 */
	@Autowired(required = false)
	private LoginForward[] forwards;

	public String forwardLogin() {
		if (forwards != null) {
			for (LoginForward fw : forwards) {
				String url = fw.forwardLogin();
				if (!StrFunc.isNull(url))
					return url;
			}
		}
		return null;
	}

	public String forwardMain(Login login) {
		if (forwards != null) {
			for (LoginForward fw : forwards) {
				String url = fw.forwardMain(login);
				if (!StrFunc.isNull(url))
					return url;
			}
		}
		return null;
	}
}
