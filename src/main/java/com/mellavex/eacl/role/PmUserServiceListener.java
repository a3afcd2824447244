/*
 * Keeps permissions in step with user events. Adding or modifying a user reruns role matching for
 * that user. Adding a user-org link reruns matching for all roles and clears the permission cache.
 * Deleting a user, or importing with clearuser, removes USER grants from the repository and from
 * every extension permission service. All before hooks are empty.
 */
package com.mellavex.eacl.role;

import com.mellavex.eacl.PmService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.UserServiceListener;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.ExtendPmManager;
import com.mellavex.eacl.permission.ExtendPmService;
import com.mellavex.eacl.permission.repository.PmRepository;
import com.mellavex.ecore.server.WebService;
import com.mellavex.util.exp.Expression;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PmUserServiceListener implements UserServiceListener {
	@Autowired
	private PmService pmService;

	@Autowired
	private PmRepository pmRep;

	@Autowired
	private WebService webService;

	@Autowired
	private ExtendPmManager manager; // 二开权限功能扩展

	@Override
	public void beforeAdd(User user) {

	}

	@Override
	public void afterAdd(User user) {
		RoleMatchUtil.dealMatchRole(user, webService.getLoginId());
	}

	@Override
	public void beforeDelete(User user, String orgid) {
	}

	@Override
	public void afterDelete(User user, String orgid) {
		String userid = user.getUserid();
		int authType = AuthType.USER.getType();
		// Only USER-type grants keyed by this user id are removed; the orgid argument plays no
		// part in the filter.
		pmRep.removeAll(
				new Expression("authid=? and authType = ?"),
				new Object[] { userid,authType });
		pmService.removeCache();

		// 二开权限功能扩展，删除用户权限
		ExtendPmService[] allExtendPmService = manager.getAllExtendPmService();
		for (ExtendPmService service : allExtendPmService) {
			service.deleteExtPermission(authType, userid);// 删除用户权限
		}
	}

	@Override
	public void beforeModify(User user) {

	}

	@Override
	public void afterModify(User user) {
		RoleMatchUtil.dealMatchRole(user, webService.getLoginId());
	}

	@Override
	public void beforeAddUserOrg(UserOrg userorg) {

	}

	@Override
	public void afterAddUserOrg(UserOrg userorg) {
		// Rematches all roles, not only this user's, and clears the cache afterwards.
		RoleMatchUtil.dealMatchRoles(webService.getLoginId());
		pmService.removeCache();
	}

	@Override
	public void beforeImportUsers(boolean clearuser) {

	}

	@Override
	public void afterImportUsers(boolean clearuser) {
		if(clearuser){// 清空用户
			int authType = AuthType.USER.getType();
			// Deletes every USER-type grant and leaves org, sub-org and role grants in place.
			pmRep.removeAll(new Expression("authType = ?"),
					new Object[] {authType });
			pmService.removeCache();
			
			// 二开权限功能扩展，导入时清空用户，权限相关表清空所有用户扩展权限
			ExtendPmService[] allExtendPmService = manager
					.getAllExtendPmService();
			for (ExtendPmService service : allExtendPmService) {
				service.deleteExtPermission(authType ,null);//清空所有用户权限
			}
		}
		// Runs after every import, whether or not users were cleared.
		RoleMatchUtil.dealMatchRoles(webService.getLoginId());
	}

}
