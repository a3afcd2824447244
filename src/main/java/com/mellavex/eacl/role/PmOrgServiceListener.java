/*
 * Keeps permission grants in step with organization changes. After an org is added or modified,
 * roles are re-matched for it under the logged-in user's id. After it is deleted, its ORG and
 * SUBORG grants are removed from the repository and the cache, and every extension permission
 * service drops its own entries. After an import, grants are cleared according to the flags, then
 * roles are re-matched.
 */
package com.mellavex.eacl.role;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgServiceListener;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.ExtendPmManager;
import com.mellavex.eacl.permission.ExtendPmService;
import com.mellavex.eacl.permission.repository.PmRepository;
import com.mellavex.ecore.server.WebService;
import com.mellavex.util.exp.Expression;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PmOrgServiceListener implements OrgServiceListener {

	@Autowired
	private PmService pmService;

	@Autowired
	private PmRepository pmRep;

	@Autowired
	private WebService webService;

	/**
	 * Supplies the extension services whose separate permission data must be deleted alongside the
	 * rows in pmRep.
	 */
	@Autowired
	private ExtendPmManager manager; // 二开权限功能扩展

	@Override
	public void beforeAdd(Org org) {

	}

	@Override
	public void afterAdd(Org org) {
		RoleMatchUtil.dealMatchRole(org, webService.getLoginId());
	}

	@Override
	public void beforeDelete(Org org) {
	}

	@Override
	public void afterDelete(Org org) {

		String orgid = org.getOrgid();
		int orgType = AuthType.ORG.getType();
		int suborgType = AuthType.SUBORG.getType();

		// One delete covers both grant kinds for this org id: the grant to the org itself and the
		// grant that reaches its sub-orgs.
		pmRep.removeAll(
				new Expression("authid=? and (authType = ? or authType = ?)"),
				new Object[] { orgid, orgType, suborgType });
		pmService.removeCache();

		// 二开权限功能扩展，机构删除，删除相关权限
		ExtendPmService[] allExtendPmService = manager.getAllExtendPmService();
		// Each extension is told about both types, mirroring the two authType values removed from
		// the repository above.
		for (ExtendPmService service : allExtendPmService) {
			service.deleteExtPermission(orgType, orgid);// 删除该机构权限
			service.deleteExtPermission(suborgType, orgid);// 删除下位机构权限
		}

	}

	@Override
	public void beforeModify(Org org) {

	}

	@Override
	public void afterModify(Org org) {

		RoleMatchUtil.dealMatchRole(org, webService.getLoginId());
	}

	@Override
	public void beforeImportOrgs(boolean clearorg, boolean clearuser) {

	}

	@Override
	public void afterImportOrgs(boolean clearorg, boolean clearuser) {
		// clearorg wins when both flags are true. For example, with clearorg and clearuser both
		// set, only this branch runs, and user grants still go because every non-role grant is
		// removed.
		if (clearorg) {
			pmRep
					.removeAll(
							new Expression("authType != ?"),
							new Object[] { AuthType.ROLE.getType() });// 保留角色赋权，删除其余赋权
			pmService.removeCache();

			// 二开权限功能扩展，导入时清空机构和用户数据，权限相关表清空所有扩展权限
			ExtendPmService[] allExtendPmService = manager
					.getAllExtendPmService();
			for (ExtendPmService service : allExtendPmService) {
				service.deleteExtPermission(AuthType.USER.getType(), null);
				service.deleteExtPermission(AuthType.ORG.getType(), null);// 清空所有机构和用户权限
				service.deleteExtPermission(AuthType.SUBORG.getType(), null);
			}

		} else if (clearuser) {
			pmRep.removeAll(new Expression("authType = ?"),
					new Object[] { AuthType.USER.getType() });
			pmService.removeCache();

			// 二开权限功能扩展，导入时清空用户数据，扩展权限表要清空所有用户的扩展权限
			ExtendPmService[] allExtendPmService = manager
					.getAllExtendPmService();
			for (ExtendPmService service : allExtendPmService) {
				service.deleteExtPermission(AuthType.USER.getType(), null);// 清空所有用户权限
			}
		}
		// Runs on every import, even when neither flag is set and nothing was removed.
		RoleMatchUtil.dealMatchRoles(webService.getLoginId());
	}

}
