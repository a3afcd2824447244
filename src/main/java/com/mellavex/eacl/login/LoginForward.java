package com.mellavex.eacl.login;

import com.mellavex.eacl.Login;

/**
 * 登录页与主页转向的扩展接口，实现为Spring Bean后由LoginForwardContainer询问；不处理时返回null
 */
public interface LoginForward {
	/** 需要登录时转向的地址 */
	public String forwardLogin();

	/** 登录成功后进入的主页地址 */
	public String forwardMain(Login login);
}
