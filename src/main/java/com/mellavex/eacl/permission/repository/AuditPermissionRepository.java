/*
 * Stores and reads audit permission records, each keyed by an authid and authType pair, through
 * the inherited repository's remove, find and insert batch calls. Deleting clears the whole cache.
 * Saving fills in a missing id and owner before inserting. A lookup for several hosts becomes one
 * OR query, and its results are wrapped in a PmCollection.
 */
package com.mellavex.eacl.permission.repository;

import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.jdbc.orm.Batch;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.util.Collection;
import java.util.List;

import org.springframework.cache.annotation.CacheEvict;

/*
 * 审核权限的近缘
 */
@ApplicationRepository(path = "/config/security/permissionauth-entity.xml")
public class AuditPermissionRepository extends AbstractRepository<Permission> {

	/**
	 * Every cached entry is dropped on each delete, not only the entries for this pair.
	 */
	@CacheEvict(allEntries = true)
	public void deleteAuditPm(String authid, int authType) {
		super.removeAll(new Expression("authid =? and authType = ? "),
				new Object[] { authid, authType });
	}

	/* 根据权限主体id获取一组审核权限 */
	public Collection<Permission> getNeedAuditPm(String authid, int authType) {
		return super
				.findAll(new PageRequest(),
						new Expression(" authid=? and authType = ? "),
						new Object[] { authid, authType }).list();
	}

	public void saveAuditPm(Collection<Permission> pmset) {
		Batch<Permission> insert = super.getCurrentSession()
				.createInsertBatch(Permission.class, getEntityName());
		try {
		for (Permission pm : pmset) {
			// Only permissions without an id get a new one; any existing id is inserted as given.
			if (StrFunc.isNull(pm.getId())) {
				pm.markNewId();
			}
			// A missing owner defaults to the current login id.
			if (StrFunc.isNull(pm.getOwnerUserid())) {
				pm.setOwnerUserid(this.getCurrentLoginId());
			}
			insert.addBatch(pm);
		}
		// The batch runs once, after all rows are added, and the finally block closes it even if
		// this call or a setter throws.
		insert.exectue();
		} finally {
			insert.close();
		}
	}

	/* 获取自身权限，主体为空时返回null */
	public PmCollection getOwnPmSet(Collection<PmHost> hosts) {
		if (hosts != null && !hosts.isEmpty()) {
			// Each host uses two parameters; for two hosts the filter is ((authid=? and
			// authType=?) or (authid=? and authType=?)) with params [a1, t1, a2, t2].
			Object[] params = new Object[hosts.size() * 2];
			StringBuilder str = new StringBuilder();
			str.append(" (");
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
			PmCollection pmCollection = new PmCollection(list);
			return pmCollection;
		}
		// Null or empty hosts give null rather than an empty collection.
		return null;
	}

}
