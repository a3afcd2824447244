/*
 * Evaluation helper that supplies the login, its user info and its org. It uses the login set on
 * it, or, when none is set, the current login from WebUtils, looked up again on each call.
 */
package com.mellavex.eacl.exp;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.UserInfo;
import com.mellavex.eacl.WebUtils;
import com.mellavex.util.exp.ExpEvaluateHelper;

/**
 * 表达式计算的帮助类
 */
public class ServerExpEvaluateHelper extends AbsExpEvaluateHelper implements
		ExpEvaluateHelper {
	private Login login;

	@Override
	protected UserInfo getUser(ExpEvaluateHelper expEvalH) {
		return getLogin().getUserInfo();
	}

	@Override
	protected Login getLogin(ExpEvaluateHelper expEvalH) {
		return getLogin();
	}

	@Override
	protected Org getOrg(ExpEvaluateHelper expEvalH) {
		return getLogin().getOrg();
	}

	/**
	 * Because this is resolved per call, setLogin(null) switches back to the current login.
	 */
	protected Login getLogin() {

		if (login == null)
			return WebUtils.getLogin();
		else
			return login;
	}

	public ServerExpEvaluateHelper(Login login) {
		this.login = login;
	}

	public ServerExpEvaluateHelper() {
	}

	/**
	 * 设置login，为null时取当前登录
	 * 
	 * @param login
	 */
	public void setLogin(Login login) {
		this.login = login;
	}
}
