/*
 * Callbacks around UserService changes: adding, deleting from an organisation, modifying, linking
 * a user to an organisation, and importing users, each with a before and an after hook.
 */
package com.mellavex.eacl;

public interface UserServiceListener {
	public void beforeAdd(User user);
	public void afterAdd(User user);
	
	public void beforeDelete(User user, String orgid);
	public void afterDelete(User user, String orgid);
	
	public void beforeModify(User user);
	public void afterModify(User user);
	
	public void beforeAddUserOrg(UserOrg userorg);
	public void afterAddUserOrg(UserOrg userorg);
	
	public void beforeImportUsers(boolean isSyncEMPToUser);
	public void afterImportUsers(boolean isSyncEMPToUser);
}
