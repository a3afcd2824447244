/*
 * Persists and reads permission rows, keyed by subject (authid, authType) and resource id. Writes
 * use batch inserts or deletes, each closed in a finally block, and clear all cache entries.
 * savePm(host, ...) first removes the host's non-match rows, then calls insertBatch. When role
 * relations are enabled in RoleConfig, role-relation permissions are not written and are excluded
 * from host queries. listPm(hosts) instead generates them from role host attributes.
 */
package com.mellavex.eacl.permission.repository;

import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.eacl.role.RoleConfig;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.jdbc.orm.Batch;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.UNID;
import com.mellavex.util.exp.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;

@ApplicationRepository(path = "/config/security/permission-entity.xml")
public class PmRepository extends AbstractRepository<Permission> {

	@Autowired
	private RoleConfig roleConfig;

	@CacheEvict(allEntries = true)
	public void savePm(PmHost host, Collection<Permission> pmset) {
		if (host != null) {
			// Only rows with match='0' are removed, so matched rows survive. With a null host
			// nothing is removed and only the insert runs.
			super.removeAll(
					new Expression("authid=? and authType = ? and match='0'"),
					new Object[] { host.getAuthid(), host.getAuthType() });
		}
		this.insertBatch(host, pmset);
	}

	@CacheEvict(allEntries = true)
	public void deleteBatch(Collection<String> pmids) {
		Batch<Permission> delete = this.getCurrentSession()
				.createDeleteBatch(Permission.class, getEntityName(), "id");
		try {
			// Each id becomes a bare Permission carrying only that id, because the delete batch
			// keys on the id column.
			for (String pmid : pmids) {
				Permission pm = new Permission();
				pm.setId(pmid);
				delete.addBatch(pm);
			}
			delete.exectue();
		} finally {
			delete.close();
		}
	}

	@CacheEvict(allEntries = true)
	public void insertBatch(PmHost host, Collection<Permission> pmset) {
		// A null collection does nothing. An empty one still opens and runs an empty batch.
		if (pmset == null) {
			return;
		}
		Batch<Permission> insert = this.getCurrentSession()
				.createInsertBatch(Permission.class, getEntityName());
		try {
			for (Permission pm : pmset) {
				// With relations enabled, a permission whose resource id starts with the role
				// module prefix is skipped.
				if (roleConfig.isEnableRelation()
						&& StrFunc.startsWith(pm.getResourceid(),
								EaclResourceConst.RES_TYPE_ROLE.getMoudleType())) {
					// 不保存角色关系权限
					continue;
				}
				if (StrFunc.isNull(pm.getId())) {
					pm.markNewId();
				}
				if (StrFunc.isNull(pm.getOwnerUserid())) {
					pm.setOwnerUserid(this.getCurrentLoginId());
				}
				// The host overrides the permission's subject only when the host has a non-empty
				// authid and an authType from 0 to 3. Otherwise the permission keeps its own
				// subject.
				if (host != null && !StrFunc.isNull(host.getAuthid())
						&& host.getAuthType() >= 0
						&& host.getAuthType() <= 3) {
					pm.setAuthid(host.getAuthid());
					pm.setAuthType(host.getAuthType());
				}
				insert.addBatch(pm);
			}
			insert.exectue();
		} finally {
			insert.close();
		}
	}

	@CacheEvict(allEntries = true)
	public void savePm(String resid, Collection<Permission> pmset) {
		// Inserts pmset with no host override and deletes nothing first.
		insertBatch(null, pmset);
	}

	public Collection<Permission> listPm(String resid, boolean containMatch) {
		if (containMatch) {
			return super.findAll(null, new Expression("resourceid=?"),
					new Object[] { resid }).list();
		} else {
			// Without containMatch, only rows whose match flag is false are returned.
			return super.findAll(null,
					new Expression("resourceid=? and match=?"),
					new Object[] { resid, false }).list();
		}
	}

	public Collection<Permission> listPm(String resid, int authType,
			boolean containMatch) {
		if (containMatch) {
			return super.findAll(null,
					new Expression("resourceid=? and authType=?"),
					new Object[] { resid, authType }).list();
		} else {
			return super
					.findAll(null,
							new Expression(
									"resourceid=? and authType=? and match=?"),
							new Object[] { resid, authType, false }).list();
		}
	}

	public Collection<Permission> listPm(Collection<PmHost> hosts) {
		List<Permission> list = new ArrayList<>();
		if (hosts != null && !hosts.isEmpty()) {
			StringBuilder str = new StringBuilder();
			List<Object> paramList = new ArrayList<>();
			str.append(" (");
			int i = 0;
			List<Permission> rolePmList = new ArrayList<>();
			for (PmHost host : hosts) {
				if (i > 0) {
					str.append(" or ");
				}
				str.append("(authid=? and authType=?)");
				String authid = host.getAuthid();
				int authType = host.getAuthType();
				paramList.add(authid);
				paramList.add(authType);
				// 启用角色关系时，由主体属性生成角色关系权限
				if (roleConfig.isEnableRelation()
						&& authType == AuthType.ROLE.getType()) {
					// The generated subject comes from the host's "authid" and "authType"
					// attributes, while getAuthid() forms the resource id. Empty opers, or an
					// authType attribute that parses to -1, produces nothing.
					String roleAuthid = (String) host.get("authid");
					int roleAuthType = StrFunc.parseInt(host.get("authType"),
							-1);
					String opers = (String) host.get("opers");
					String ownerid = (String) host.get("ownerid");
					if (!StrFunc.isNull(opers) && roleAuthType != -1) {
						String[] operArr = opers.split(",");
						for (String oper : operArr) {
							Permission pm = new Permission(UNID.randomID(),
									EaclResourceConst.RES_TYPE_ROLE
											.getMoudleType() + authid, oper,
									roleAuthid, roleAuthType,
									ownerid != null ? ownerid : "admin");
							pm.setModuleType("EACL");
							pm.setResourceType(EaclResourceConst.RES_TYPE_ROLE
									.getType());
							if (StrFunc.compareStr(oper, "owner")) {
								pm.setOperarea(2);
							} else {
								pm.setOperarea(0);
							}
							rolePmList.add(pm);
						}
					}
				}
				i++;
			}
			str.append(")");
			if (roleConfig.isEnableRelation()) {
				// Stored role-relation rows are excluded because the generated ones in rolePmList
				// take their place.
				str.append(" and resourceid not like ?");
				paramList.add(EaclResourceConst.RES_TYPE_ROLE.getMoudleType()
						+ "%");
			}
			Object[] params = ArrayFunc.list2array(paramList, Object.class);
			List<Permission> Permissions = super.findAll(null,
					new Expression(str.toString()), params).list();
			list.addAll(Permissions);
			list.addAll(rolePmList);
			return list;
		}
		return null;
	}

	public List<Permission> findRolesByAuths(Collection<PmHost> hosts) {
		if (hosts != null && !hosts.isEmpty()) {
			Object[] params = new Object[hosts.size() * 2];
			StringBuilder str = new StringBuilder();
			// The fixed filter (EACL module, owner or manage operation, resourceType 4) is ANDed
			// with the OR of host pairs. Returns null when no hosts are given.
			str.append(
					" moduleType = 'EACL' and  (operation ='owner' or operation='manage') and resourceType = 4 and (");
			int i = 0;
			for (PmHost host : hosts) {
				if (i > 0) {
					str.append(" or ");
				}
				str.append("(authid=? and authType=?)");
				params[2 * i] = host.getAuthid();
				params[2 * i + 1] = host.getAuthType();
				i++;
			}
			str.append(")");
			List<Permission> list = super.findAll(null,
					new Expression(str.toString()), params).list();
			return list;
		}
		return null;
	}
}
