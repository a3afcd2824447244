/*
 * Relays each user lifecycle event to every UserServiceListener bean in array order, so callers
 * make one before/after call pair around adds, deletes, modifications, user-org additions and
 * imports. Listeners are optional, and when none are registered every method does nothing.
 */
package com.mellavex.eacl.user;

import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.UserServiceListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 用户操作扩展的容器
 */
@Component
public class UserServiceListenerContainer {

	/**
	 * required=false leaves this field null rather than failing startup when no listener beans
	 * exist, which is why each method checks it for null.
	 */
	@Autowired(required = false)
	private UserServiceListener[] listeners;

	public void beforeAdd(User user) {
		if (listeners != null) {
			for (UserServiceListener lis : listeners)
				lis.beforeAdd(user);
		}
	}

	public void afterAdd(User user) {
		if (listeners != null) {
			for (UserServiceListener lis : listeners)
				lis.afterAdd(user);
		}
	}

	public void beforeDelete(User user,String orgid) {
		
		if (listeners != null) {
			// An exception from one listener ends the loop, so the listeners after it are not
			// called for this event.
			for (UserServiceListener lis : listeners)
				lis.beforeDelete(user,orgid);
		}
	}

	
	public void afterDelete(User user,String orgid) {
		if (listeners != null) {
			for (UserServiceListener lis : listeners)
				lis.afterDelete(user,orgid);
		}
	}

	public void beforeModify(User user) {
		if (listeners != null) {
			for (UserServiceListener lis : listeners)
				lis.beforeModify(user);
		}
	}

	
	public void afterModify(User user) {
		if (listeners != null) {
			for (UserServiceListener lis : listeners)
				lis.afterModify(user);
		}
	}

	public void beforeAddUserOrg(UserOrg userorg) {
		if (listeners != null) {
			for (UserServiceListener lis : listeners)
				lis.beforeAddUserOrg(userorg);
		}
	}

	public void afterAddUserOrg(UserOrg userorg) {
		if (listeners != null) {
			for (UserServiceListener lis : listeners)
				lis.afterAddUserOrg(userorg);
		}
	}

	public void beforeImportUsers(boolean clearuser) {
		if (listeners != null) {
			for (UserServiceListener lis : listeners)
				lis.beforeImportUsers(clearuser);
		}
	}

	public void afterImportUsers(boolean clearuser) {
		if (listeners != null) {
			for (UserServiceListener lis : listeners)
				lis.afterImportUsers(clearuser);
		}
	}
}
