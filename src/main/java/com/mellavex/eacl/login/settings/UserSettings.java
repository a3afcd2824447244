/*
 * Holds one user's settings in two maps: values loaded from storage, and values changed since.
 * Reads prefer a changed value and writes go only to the changed map. getUpdateProps hands that
 * map to UserSetService.save.
 */
package com.mellavex.eacl.login.settings;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UserSettings implements Serializable{
	private static final long serialVersionUID = 4087602182354561651L;

	/**
	 * 当前用户的id
	 */
	private String userId;
	/**
	 * 存储当前用户的所有公用设置
	 */
	private Map<String,String> prop = new HashMap<String,String>();
	/**
	 * newprop中存储当前用户的被修改的公用设置
	 */
	private Map<String,String> newprop = new HashMap<String, String>();
	
	public UserSettings(String userId){
		this.userId = userId;
	}
	
	/**
	 * 初始化userid的所有相关公共设置
	 * @param userId
	 * @param sets
	 */
	public UserSettings(String userId,Collection<UserSetBean> sets) {
		this(userId);
		prop = new HashMap<String,String>();
		// If two rows share a key, the later one in the collection wins.
		for(UserSetBean usb : sets){
			prop.put(usb.getKey(), usb.getValue());
		}
	}

	public String getUserId(){
		return this.userId;
	}
	/**
	 * 查找key对应的公共设置
	 * @param key
	 * @return
	 */
	public String getProperty(String key){
		// Uses containsKey rather than a null check, so a key set to null reads back null even
		// when a loaded value exists.
		if(newprop.containsKey(key)){
			return newprop.get(key);
		}
		return prop.get(key);
	}
	
	/**
	 * 设置公共设置
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value) {
		 newprop.put(key, value);
	 }
	
	/**
	 * 获取修改过的属性列表
	 * @return
	 */
	protected Map<String,String> getUpdateProps(){
		// Returns the live map, not a copy, and nothing clears it after a save.
		return newprop;
	}
	
}
