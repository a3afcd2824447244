/*
 * Holds one free-access binding: a user id, the IP addresses that map to it, and when the binding
 * was last written.
 */
package com.mellavex.eacl.freeaccess;

import com.mellavex.ecore.domain.IdEntity;
import com.mellavex.ecore.domain.IdEntityImpl;

import java.util.Calendar;

/**
 * 
 * @Description: 免登录用户管理实体对象
 *  
 */
public class FreeAccessUserEntity extends IdEntityImpl implements IdEntity {

	private static final long serialVersionUID = 2992665190893419624L;
	private String userId;
	/**
	 * Comma-separated IP list; FreeAccessCache and FreeAccessServiceImpl split it on ','.
	 */
	private String ips;
	/**
	 * Reset to the current time by every add and update in FreeAccessServiceImpl.
	 */
	private Calendar bindTime;
	
	public FreeAccessUserEntity(){}
	
	public FreeAccessUserEntity(String id,String userId,String ips){
		this.id=id;
		this.userId=userId;
		this.ips=ips;
	}
	
	public Calendar getBindTime() {
		return bindTime;
	}

	public void setBindTime(Calendar bindTime) {
		this.bindTime = bindTime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getIps() {
		return ips;
	}

	public void setIps(String ips) {
		this.ips = ips;
	}

}
