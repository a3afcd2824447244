/*
 * Listens to user-service events and keeps free-access bindings consistent with user deletion.
 * Only afterDelete has a body; every other hook is empty.
 */
package com.mellavex.eacl.freeaccess;

import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.UserServiceListener;
import com.mellavex.eacl.freeaccess.impl.FreeAccessCache;
import com.mellavex.util.exp.Expression;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FreeAccessUserListenerImpl implements UserServiceListener {
	
	@Autowired
	private FreeAccessCache cache;
	@Autowired
	private FreeAccessReporsitory repository;

	@Override
	public void beforeAdd(User user) {

	}

	@Override
	public void afterAdd(User user) {

	}

	@Override
	public void beforeDelete(User user, String orgid) {
		
	}

	@Override
	public void afterDelete(User user, String orgid) {
		String userid=user.getId();
		// Removes every binding whose userId matches the deleted user. The whole cache is then
		// evicted so the next getFreeMap call reloads from the repository.
		repository.removeAll(new Expression("userId=?"), new Object[]{userid});
		cache.removeCache();
	}

	@Override
	public void beforeModify(User user) {
		
	}

	@Override
	public void afterModify(User user) {

	}

	@Override
	public void beforeAddUserOrg(UserOrg userorg) {

	}

	@Override
	public void afterAddUserOrg(UserOrg userorg) {

	}

	@Override
	public void beforeImportUsers(boolean clearuser) {
		
	}

	@Override
	public void afterImportUsers(boolean clearuser) {
		
	}

}
