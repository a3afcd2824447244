/*
 * Login outcomes, each with the numeric code written to the session, an I18N key, and a default
 * message that is passed to I18N along with the key.
 */
package com.mellavex.eacl.login;

import com.mellavex.util.i18n.I18N;

/**
 * 登录结果状态。状态值写入会话属性jslogin_lastloginstate，登录页以1表示上次登录没有出错。
 */
public enum LoginState {
	STATE_SUC(1, "com.mellavex.eacl.login.loginstate.success", "登录成功"),
	STATE_PWDFAIL(2, "com.mellavex.eacl.login.loginstate.pwdfail", "用户名或密码错误，多次输错后账户将被暂时锁定"),
	STATE_SERVERFAIL(3, "com.mellavex.eacl.login.loginstate.serverfail", "登录服务器失败，账户不可用或服务器出现异常"),
	STATE_UEYPWDFAIL(4, "com.mellavex.eacl.login.loginstate.ukeypwdfail", "UKey校验失败"),
	STATE_ISMAX(5, "com.mellavex.eacl.login.loginstate.ismax", "在线用户数已达到上限"),
	STATE_LOGINED(6, "com.mellavex.eacl.login.loginstate.logined", "该用户已在当前会话中登录"),
	STATE_SYS_MAINTENANCE(7, "com.mellavex.eacl.login.loginstate.maintenance", "系统正在维护，只有管理员可以登录");

	/**
	 * The codes run from 1 to 7 in declaration order.
	 */
	private final int state;
	private final String key;
	private final String message;

	LoginState(int state, String key, String message) {
		this.state = state;
		this.key = key;
		this.message = message;
	}

	public int getState() {
		return state;
	}

	/**
	 * Only STATE_SUC is a success; LoginSafe clears the user's failure count on it.
	 */
	public boolean isSuccess() {
		return this == STATE_SUC;
	}

	/**
	 * 状态说明，isDefaultLocale为true时取缺省语言（用于日志），否则取当前语言
	 */
	public String getDetail(boolean isDefaultLocale) {
		// The default-locale branch keeps log text in a single language whatever the request's
		// language is.
		return isDefaultLocale ? I18N.getString(key, message, I18N.getDefaultLocale(), null) : I18N.getString(key, message);
	}
}
