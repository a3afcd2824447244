/*
 * Contract for a user as read by login and permission code: id, current or default-locale name,
 * password and when it last changed, enabled flag, ukey, password change. It extends
 * ExpressionAccessable so expressions can read it.
 */
package com.mellavex.eacl;

import com.mellavex.util.exp.ExpressionAccessable;

import java.io.Serializable;
import java.util.Calendar;

public interface UserInfo extends ExpressionAccessable,Serializable{
	public String getId();
	
	/**
	 * 获取当前名称
	 * @return 当前名称
	 */
	public String getName();
	
	/**
	 * 获取名称
	 * @param isDefaultLocale true-查询缺省名称 false-查询当前名称
	 * @return 名称
	 */
	public String getName(boolean isDefaultLocale);
	public String getPassword();
	
	/**
	 * 密码的最后修改时间
	 * @return
	 */
	public Calendar getLastpwdmodifytime();
	
	public boolean isEnabled();
	
	public boolean changePwd(String oldpwd,String newpwd) throws Exception;
	
	public String getUkey();
}
