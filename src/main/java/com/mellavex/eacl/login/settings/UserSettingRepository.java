/*
 * Repository for UserSetBean rows mapped by the user settings XML file. Its two finders bind their
 * arguments as parameters and return the whole result as a list.
 */
package com.mellavex.eacl.login.settings;

import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.util.exp.Expression;

import java.util.Collection;

@ApplicationRepository(path="/config/login/usersettings-mapping.xml")
public class UserSettingRepository extends AbstractRepository<UserSetBean> {

	public Collection<UserSetBean> getUsersByValue(String key, String value){
		// Matches rows whose key and value both equal the arguments, for every user.
		return findAll(new PageRequest(),new Expression("key = ? and value = ?"), new Object[]{key,value}).list();
	}
	
	/*
	 * 条件:用户id
	 * 结果:返回该用户id下所有的关联信息
	 */
	public Collection<UserSetBean> queryUserSet(String userId) {
		return findAll(new PageRequest(),new Expression("userid = ?"), new Object[]{userId}).list();
	}
	
}
