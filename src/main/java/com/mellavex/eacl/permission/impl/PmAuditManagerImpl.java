/*
 * Adds an approval step in front of permission changes. When powers.isOpenPmAudit() is true, saves
 * go to a pending audit host record and audit permission rows instead of live storage;
 * auditPermission later applies them, and refuseAuditPermission discards them. When audit is off,
 * changes are applied at once. Both apply paths split permissions by operation: an operation with
 * an ExtendPmService goes through that service, and every other operation goes through PmService.
 * Most results are AuditComparPm values that pair the new permissions with the host's prior ones
 * for comparison.
 */
package com.mellavex.eacl.permission.impl;

import com.mellavex.eacl.DataPmService;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.permission.AuditComparPm;
import com.mellavex.eacl.permission.ExtendPmManager;
import com.mellavex.eacl.permission.ExtendPmService;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmAuditManager;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.permission.repository.AuditHostRepository;
import com.mellavex.eacl.permission.repository.AuditPermissionRepository;
import com.mellavex.eacl.permission.repository.PmRepository;
import com.mellavex.eacl.role.PowersSeparation;
import com.mellavex.ecore.annotation.ApplicationService;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@ApplicationService
public class PmAuditManagerImpl implements PmAuditManager {

	@Autowired
	private AuditPermissionRepository auditPm;

	@Autowired
	private AuditHostRepository hostRep;

	@Autowired
	private PmService service;

	@Autowired
	private DataPmService dataService;

	@Autowired
	private PmRepository pmRep;

	@Autowired
	private PowersSeparation powers;

	@Autowired
	ExtendPmManager extendPmManager;

	/**
	 * 拒绝添加当前审核的权限，同时清除审核记录
	 */
	@Override
	public void refuseAuditPermission(PmHost pmhost) {
		// Both the pending rows and the host record are removed, so the host drops out of the
		// pending list.
		auditPm.deleteAuditPm(pmhost.getAuthid(), pmhost.getAuthType());
		hostRep.deletePmHost(pmhost);
	}

	/**
	 * 同意添加权限，审核记录删除
	 */
	@Override
	public AuditComparPm auditPermission(PmHost pmhost) {
		// 取出需要添加的权限
		List<Permission> pmset = this.auditPm.findAll(new PageRequest(), new Expression("authid=? and authType=?"),
				new Object[] { pmhost.getAuthid(), pmhost.getAuthType() }).list();
		// pms holds permissions for the plain PmService, while those whose operation has an
		// extension service are grouped per operation in the map returned by getOperPermissionMap.
		Collection<Permission> pms = new ArrayList<Permission>();
		Map<String, Collection<Permission>> operPermissionMap = extendPmManager
				.getOperPermissionMap();
		for (Permission pm : pmset) {
			String oper = pm.getOperation();
			ExtendPmService exService = extendPmManager.getExpOperPermissionByOper(oper);
			if (exService == null) {
				pms.add(pm);
				continue;
			}

			Collection<Permission> exPms = operPermissionMap.get(oper);
			if (exPms == null) {
				exPms = new ArrayList<Permission>();
				operPermissionMap.put(oper, exPms);
			}
			// The extension service builds its own permission from a JSONObject made from the
			// pending bean's getters.
			exPms.add(exService.createPermission(new JSONObject(pm)));
		}

		// 获取原权限树
		Collection<Permission> Permissions = service.getPmSet(pmhost);
		Collection<Permission> orPm = new ArrayList<Permission>();
		// The live permissions are copied before savePm runs, so the comparison keeps the state
		// from before approval.
		orPm.addAll(Permissions);
		// 加入审核的权限
		service.savePm(pmhost, pms);
		List<PmHost> pmhosts = new ArrayList<PmHost>();
		pmhosts.add(pmhost);
		Set<String> keySet = operPermissionMap.keySet();
		for (String op : keySet) {
			Collection<Permission> extendPms = operPermissionMap.get(op);

			ExtendPmService extendPmService = extendPmManager.getExpOperPermissionByOper(op);
			// listPms is read before saveExpPermission, so orPm gets this host's extension
			// permissions as they were before the save.
			Collection<? extends Permission> listPms = extendPmService.listPms(
					pmhosts);

			extendPmService.saveExpPermission(extendPms, pmhost);
			orPm.addAll(listPms);
			// pms ends up holding both the plain and the extended new permissions, which form the
			// new side of the result.
			pms.addAll(extendPms);
		}

		// 删除审核数据
		auditPm.deleteAuditPm(pmhost.getAuthid(), pmhost.getAuthType());
		// The audit data is cleared only after every save has returned, so an exception thrown
		// earlier leaves the pending record in place.
		hostRep.deletePmHost(pmhost);
		return new AuditComparPm(pms, orPm);
	}

	@Override
	public AuditComparPm getComparePermissions(PmHost pmhost) {
		// 取出需要添加的权限
		// pmhost 是待审核权限的主体信息
		Collection<Permission> auditPmset = auditPm.getNeedAuditPm(pmhost.getAuthid(),
				pmhost.getAuthType());

		// 获得主体权限
		Collection<PmHost> hosts = new ArrayList<PmHost>();
		hosts.add(pmhost);
		// Nothing is written here: this method only reads the pending set and the host's live
		// permissions.
		Collection<Permission> ownPm = pmRep.listPm(hosts);
		return new AuditComparPm(auditPmset, ownPm);
	}

	@Override
	public List<PmHost> getNeedAuditPmHosts() {
		return hostRep.findAll(null).list();
	}

	@Override
	public AuditComparPm saveAuditPermission(Collection<Permission> pmset, PmHost pmhost) {
		AuditComparPm comparPm = null;
		if (powers.isOpenPmAudit()) {

			// 1. 删除审核数据
			String authid = pmhost.getAuthid();
			int authType = pmhost.getAuthType();
			// Any earlier pending record for this host is deleted first, so a resubmission
			// replaces it rather than adding to it.
			hostRep.deletePmHost(pmhost);
			auditPm.deleteAuditPm(authid, authType);
			// 2. 插入待审核数据记录
			hostRep.add(pmhost);
			auditPm.saveAuditPm(pmset);
			// 3. 找到原数据的权限
			Collection<Permission> orPm = service.getPmSet(pmhost);
			// orPm is the live set, which stays untouched until the change is approved.
			comparPm = new AuditComparPm(pmset, orPm);
		} else {
			comparPm = savePm(pmset, pmhost);
		}
		return comparPm;
	}

	/**
	 * The split and save here match auditPermission, but extended permissions are passed to their
	 * service as given rather than rebuilt from JSON.
	 */
	private AuditComparPm savePm(Collection<Permission> pmset, PmHost pmhost) {
		Collection<Permission> pms = new ArrayList<Permission>();
		Map<String, Collection<Permission>> operPermissionMap = extendPmManager
				.getOperPermissionMap();
		for (Permission pm : pmset) {
			String oper = pm.getOperation();
			ExtendPmService exService = extendPmManager.getExpOperPermissionByOper(oper);
			if (exService == null) {
				pms.add(pm);
				continue;
			}

			Collection<Permission> exPms = operPermissionMap.get(oper);
			if (exPms == null) {
				exPms = new ArrayList<Permission>();
				operPermissionMap.put(oper, exPms);
			}
			exPms.add(pm);
		}

		Collection<Permission> orPm = new ArrayList<Permission>();
		Collection<Permission> Permissions = service.getPmSet(pmhost);
		orPm.addAll(Permissions);

		service.savePm(pmhost, pms);
		Set<String> keySet = operPermissionMap.keySet();
		List<PmHost> pmhosts = new ArrayList<PmHost>();
		pmhosts.add(pmhost);
		for (String op : keySet) {
			Collection<Permission> extendPms = operPermissionMap.get(op);
			ExtendPmService extendPmService = extendPmManager.getExpOperPermissionByOper(op);
			Collection<? extends Permission> listPms = extendPmService.listPms(
					pmhosts);
			extendPmService.saveExpPermission(extendPms, pmhost);
			orPm.addAll(listPms);
			pms.addAll(extendPms);
		}

		return new AuditComparPm(pms, orPm);

	}

	/**
	 * 开启权限审核时将数据插入审核表中，否则直接保存权限
	 */
	@Override
	public AuditComparPm savePm(String resouceid, Collection<Permission> pmCollection,
			Collection<Permission> delPmset) {

		List<String> delIds = new ArrayList<String>();
		for (Permission pm : delPmset) {
			delIds.add(pm.getId());
		}
		if (powers.isOpenPmAudit()) {
			// The resource's current permissions are needed to find which hosts own the ids being
			// deleted.
			Collection<Permission> pms = service.listPms(resouceid);
			List<PmHost> hosts = new ArrayList<PmHost>();
			if (delIds != null) {
				for (String pmid : delIds) {
					for (Permission pm : pms) {
						if (StrFunc.compareStr(pmid, pm.getId())) {
							PmHost host = PmHost.createPmHost(pm.getAuthid(), pm.getAuthType());
							if (!hosts.contains(host)) {
								hosts.add(host);
							}
							// The search stops at the first permission whose id matches, and each
							// host is added once.
							break;
						}
					}
				}
			}
			if (pmCollection != null) {
				for (Permission pm : pmCollection) {
					PmHost host = PmHost.createPmHost(pm.getAuthid(), pm.getAuthType());
					if (!hosts.contains(host)) {
						hosts.add(host);
					}
				}
			}
			// The audit row stores each affected host's full proposed set rather than a diff. For
			// example, if a host owns a, b and c, deleting b and adding d saves a, c and d.
			List<Permission> hostpms = service.getOwnPmSet(hosts).listAll();
			for (PmHost host : hosts) {
				// Each affected host's pending record is reset before its new proposed set is
				// written.
				hostRep.deletePmHost(host);
				auditPm.deleteAuditPm(host.getAuthid(), host.getAuthType());
				hostRep.add(host);
			}
			if (delIds != null) {
				// The loop runs backwards, so removing index i does not shift entries that have
				// not been visited yet.
				for (int i = hostpms.size() - 1; i >= 0; i--) {
					for (String pmid : delIds) {
						if (StrFunc.compareStr(hostpms.get(i).getId(), pmid)) {
							hostpms.remove(i);
							break;
						}
					}
				}
			}

			if (pmCollection != null) {
				for (Permission pm : pmCollection) {
					hostpms.add(pm);
				}
			}
			auditPm.saveAuditPm(hostpms);
		} else {
			// With audit off, the service applies the additions and the deletions by id directly.
			service.savePm(resouceid, pmCollection, delIds);
		}

		return null;
	}

	@Override
	public void updatePm(String srcResId, String destResId, boolean updateStartRes) {

	}

}
