/*
 * Callbacks for one session's login life cycle: before the account check, after login, when the
 * Login object is created, when the session is destroyed and on logout. LoginListenContainer calls
 * each of them on every registered bean.
 */
package com.mellavex.eacl.login;

import com.mellavex.eacl.Login;

import javax.servlet.http.HttpServletRequest;

/**
 * 登录事件的扩展接口，实现为Spring Bean后由LoginListenContainer依次调用
 */
public interface LoginListener {
	/** 校验账号之前，pwd为明文，免密登录时为null */
	public void beforeLogin(Login login, HttpServletRequest req, String userid, String pwd);

	public void afterLogined(Login login);

	/** 会话创建登录对象之后 */
	public void onConstruct(Login login, HttpServletRequest req);

	/** 会话销毁时 */
	public void onDestroy(Login login);

	public void onLoginOut(Login login, String loginid);
}
