/*
 * Holds the login and password state of one user, keyed by the user id stored in the inherited id
 * field. The state is meant to be one of the three int constants, but no check enforces that
 * range.
 */
package com.mellavex.eacl.user.usersecurity;

import com.mellavex.ecore.domain.IdEntityImpl;

public class LoginPwdState extends IdEntityImpl{
	private static final long serialVersionUID = -8718714596205526174L;
	public static final int NORMAL = 0; //正常状态
	public static final int NOLOGIN = 1; //不可登录状态
	public static final int PWDCHANGE = 2; //修改密码状态
	
	private int state;
	
	public LoginPwdState(){
		
	}
	/**
	 * 
	 * @param userId 用户全局唯一标识
	 * @param state 用户状态编号
	 */
	public LoginPwdState(String userId, int state){
		this.id = userId;
		this.state = state;
	}
	
	public String getUserId() {
		return id;
	}
	public void setUserId(String userId) {
		this.id = userId;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	
	
}
