/*
 * Deletes stored audit-subject rows matching one subject's authid and authType, then clears all
 * cache entries.
 */
package com.mellavex.eacl.permission.repository;

import com.mellavex.eacl.permission.PmHost;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.util.exp.Expression;

import org.springframework.cache.annotation.CacheEvict;

//审核主体
@ApplicationRepository(path = "/config/security/authpmhost-entity.xml")
public class AuditHostRepository extends AbstractRepository<PmHost> {

	@CacheEvict(allEntries = true)
	public void deletePmHost(PmHost pmHost) {
		// Removes every row matching both values, so duplicate rows are all deleted.
		super.removeAll(new Expression("authid =? and authType = ? "),
				new Object[] { pmHost.getAuthid(), pmHost.getAuthType() });
	}

}
