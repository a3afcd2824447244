/*
 * Passes each login event to every LoginListener bean in array order, handing the arguments
 * through unchanged. An exception thrown by one listener leaves the loop, so listeners after it
 * are not called for that event.
 */
package com.mellavex.eacl.login;

import com.mellavex.eacl.Login;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 登录事件扩展的容器；没有LoginListener Bean时各方法什么也不做
 */
@Component
public class LoginListenContainer {

	/**
	 * Null rather than empty when no LoginListener bean exists; every method tests it before
	 * looping.
	 */
	@Autowired(required = false)
	private LoginListener[] listeners;

	/**
	 * The userid and pwd arguments go to each listener exactly as received from the caller.
	 */
	public void beforeLogin(Login login, HttpServletRequest req, String userid, String pwd) {
		if (listeners != null) {
			for (LoginListener lis : listeners)
				lis.beforeLogin(login, req, userid, pwd);
		}
	}

	public void afterLogined(Login login) {
		if (listeners != null) {
			for (LoginListener lis : listeners)
				lis.afterLogined(login);
		}
	}

	public void onConstruct(Login login, HttpServletRequest req) {
		if (listeners != null) {
			for (LoginListener lis : listeners)
				lis.onConstruct(login, req);
		}
	}

	public void onDestroy(Login login) {
		if (listeners != null) {
			for (LoginListener lis : listeners)
				lis.onDestroy(login);
		}
	}

	public void onLoginOut(Login login, String loginid) {
		if (listeners != null) {
			for (LoginListener lis : listeners)
				lis.onLoginOut(login, loginid);
		}
	}
}
