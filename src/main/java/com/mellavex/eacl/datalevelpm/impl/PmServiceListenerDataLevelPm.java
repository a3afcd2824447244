/*
 * Connects data-level permissions to permission-service events. Every before and after callback
 * for deletes, saves, updates, adds and role matching has an empty body. Only the cache-removal
 * event does anything: it is passed on to the data permission service, which drops its cached
 * per-login results.
 */
package com.mellavex.eacl.datalevelpm.impl;

import com.mellavex.eacl.DataPmService;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.permission.PmServiceListener;
import com.mellavex.eacl.role.Role;
import com.mellavex.ecore.repository.PropertySetter;
import com.mellavex.util.exp.Expression;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PmServiceListenerDataLevelPm implements PmServiceListener{
	
	/**
	 * The data permission service whose per-login cache this listener clears.
	 */
	@Autowired
	private DataPmService dataPmService ;
	
	/**
	 * The before and after hooks from here down to the org-match pair are deliberately empty, so
	 * none of these events changes data-level permissions or their cache.
	 */
	@Override
	public void beforeDeletePmByResouceId(PmHost pmHost, String resouceId) {
		
	}
	@Override
	public void afterDeletePmByResouceId(PmHost pmHost, String resouceId) {
		
	}
	@Override
	public void beforeSavePm(PmHost pmHost, Collection<Permission> pmset) {
		
	}
	@Override
	public void afterSavePm(PmHost pmHost, Collection<Permission> pmset) {
		
	}
	@Override
	public void beforeSavePm(String resourceid, Collection<Permission> pmset, Collection<String> pmids) {
		
	}
	@Override
	public void afterSavePm(String resourceid, Collection<Permission> pmset, Collection<String> pmids) {
		
	}
	@Override
	public void beforeUpdatePm(String srcResId, String destResId, boolean updateStartRes) {
		
	}
	@Override
	public void afterUpdatePm(String srcResId, String destResId, boolean updateStartRes) {
		
	}
	@Override
	public void beforeUpdatePm(PropertySetter pairs, Expression conditionExp, Object... conditionParams) {
		
	}
	@Override
	public void afterUpdatePm(PropertySetter pairs, Expression conditionExp, Object... conditionParams) {
		
	}
	@Override
	public void beforeAddPm(PmHost pmHost, PmCollection pmCollection) {
		
	}
	@Override
	public void afterAddPm(PmHost pmHost, PmCollection pmCollection) {
		
	}

	/**
	 * Role, user and org matching changes do not clear the data-level cache here. That cache is
	 * cleared only when removeCache below is invoked.
	 */
	@Override
	public void beforeUpdateRoleMatch(Role role) {
		
	}
	@Override
	public void afterUpdateRoleMatch(Role role) {
		
	}
	@Override
	public void beforeUpdateUserMatchRole(User user) {
		
	}
	@Override
	public void afterUpdateUserMatchRole(User user) {
		
	}
	@Override
	public void beforeUpdateOrgMatchRole(Org org) {
		
	}
	@Override
	public void afterUpdateOrgMatchRole(Org org) {
		
	}
	@Override
	public void removeCache() {
		// Evicts all entries of the eacl_datalevelpm cache, so the next listDataLevelPms call for
		// any login rebuilds its collection.
		dataPmService.removeCache();
		
	}

	


}
