/*
 * Looks up or creates the EsLogin kept in a request's session, and builds session-less admin
 * logins for background jobs. A new login starts logged out and carries the session id, client
 * address and user agent. It is announced to SessionManager only after it is stored.
 */
package com.mellavex.eacl.login;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.agent.UserAgentManager;
import com.mellavex.eacl.common.AclBeanNames;
import com.mellavex.eacl.user.admin.AdminUser;
import com.mellavex.eacl.user.admin.AdminsManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 登录对象的创建与查找：每个HTTP会话一个EsLogin，保存在会话属性中，创建时记录浏览器信息并登记到SessionManager
 */
@Component(AclBeanNames.AclLogin)
public class LoginService {
	/** 会话中保存登录对象的属性名 */
	public static final String SESSION_LOGIN = "eacl_login";

	@Autowired
	private SessionManager sessionManager;

	@Autowired
	private UserAgentManager userAgentManager;

	@Autowired
	private AdminsManager adminsManager;

	/**
	 * 请求所在会话的登录对象，会话中还没有时创建（未登录状态）；req为null时返回null
	 */
	public Login getLogin(HttpServletRequest req) {
		if (req == null) {
			return null;
		}
		// getSession(true) creates a session when needed, so every non-null request ends up with
		// one.
		HttpSession session = req.getSession(true);
		Object obj = session.getAttribute(SESSION_LOGIN);
		if (obj instanceof EsLogin) {
			return (EsLogin) obj;
		}
		EsLogin login;
		// Checked again under the lock so two first requests of one session cannot store two
		// logins. onConstruct is called after the lock is released.
		synchronized (this) {
			obj = session.getAttribute(SESSION_LOGIN);
			if (obj instanceof EsLogin) {
				return (EsLogin) obj;
			}
			login = new EsLogin(true, session.getId(), WebUtils.getRemoteAddress(req));
			login.setUserAgent(userAgentManager.addUserAgent(req));
			session.setAttribute(SESSION_LOGIN, login);
		}
		sessionManager.onConstruct(login, req);
		return login;
	}

	/**
	 * 不属于会话的管理员登录（第一个可用的内置管理员），供后台任务使用
	 */
	public Login makeAdminUserLogin() {
		AdminUser admin = adminsManager.getAdminOne();
		// With no admin, this calls makeUserLogin(null), which gives a login that is not logged
		// in.
		return EsLogin.makeUserLogin(admin == null ? null : admin.getId());
	}
}
