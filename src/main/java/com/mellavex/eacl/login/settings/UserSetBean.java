/*
 * Entity for one key/value setting of one user, stored as one row with the id from IdEntityImpl.
 */
package com.mellavex.eacl.login.settings;

import com.mellavex.ecore.domain.IdEntityImpl;
import com.mellavex.util.UNID;

/**
 * 用户的一项个人设置，每行保存一个用户的一个key和value
 */
public class UserSetBean extends IdEntityImpl {

	private static final long serialVersionUID = -2735310470916652218L;
	private String userid;
	private String key;
	private String value;

	/**
	 * Leaves id to IdEntityImpl, whereas the three-argument constructor draws a fresh UNID.
	 */
	public UserSetBean() {
	}

	/**
	 * 新设置项生成新的id，更新已有项时由调用者换成原记录的id
	 */
	public UserSetBean(String userid, String key, String value) {
		this.id = UNID.randomID();
		this.userid = userid;
		this.key = key;
		this.value = value;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
