package com.mellavex.eacl.user;

import com.mellavex.eacl.User;
import com.mellavex.ecore.repository.Repository;

/**
 * 用户的持久化操作
 */
public interface UserRepository extends Repository<User> {
	/**
	 * 根据用户id和机构id删除用户
	 * @param id
	 * @param orgid (null表示删除用户)
	 * @return
	 */
	public boolean delete(String id, String orgid);

	
	public void repairTable();

	public void distory();
}
