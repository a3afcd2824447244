/*
 * Reads and replaces data-level permission entries through a repository, and caches each login's
 * result in the eacl_datalevelpm cache. A login id is first turned into permission hosts by the
 * permission service, and those hosts select the stored entries. Saving evicts every cache entry
 * so that later lookups reload from the repository.
 */
package com.mellavex.eacl.datalevelpm.impl;

import com.mellavex.eacl.DataPmService;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.datalevelpm.DataLevelPmCollection;
import com.mellavex.eacl.datalevelpm.DataLevelPmEntity;
import com.mellavex.eacl.datalevelpm.DataPmRepository;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.ecore.annotation.ApplicationService;
import com.mellavex.util.exp.Expression;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

/**
 * 实体权限相关操作
 *
 */
@ApplicationService
@CacheConfig(cacheNames="eacl_datalevelpm")
public class DataLevelPmService implements DataPmService{
	
	@Autowired
	protected PmService pmService;
	
	@Autowired
	protected DataPmRepository rep;

	@Override
	public Collection<DataLevelPmEntity> listPm(
			Collection<PmHost> host) {
		return rep.listPmHosts(host);
	
	}

	@Override
	public Collection<DataLevelPmEntity> listPm(
			String loginId) {
		// The hosts resolved for this login feed the host-based overload, so both lookups read the
		// repository the same way.
		Collection<PmHost> hosts=pmService.listPmHosts(loginId);
		return this.listPm(hosts);
	}

	@Override
	@CacheEvict(allEntries=true)
	public void savePm(PmHost host,Collection<DataLevelPmEntity> pms) {
		if(host!=null) {
			
			// The host's existing entries are deleted by auth id and auth type before the new ones
			// are added. With a null host nothing is deleted and pms are only appended.
			rep.removeAll(new Expression("authid = ? "+" and authtype = ? "),host.getAuthid(), host.getAuthType());
		}
		for(DataLevelPmEntity pm:pms){
			rep.add(pm);
		}
		removeCache();
	}

	@Override
	@Cacheable(key="#loginId")
	public DataLevelPmCollection listDataLevelPms(String loginId) {
		// Cached under the login id, so a repeat call for the same login returns the stored
		// collection until a save or removeCache evicts all entries.
		return new DataLevelPmCollection(listPm(loginId)) ;
	}

	@Override
	@CacheEvict(allEntries=true)
	public void removeCache() {
	}
	
}
