package com.mellavex.eacl.pmchecker;

import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.ecore.resource.ResourceId;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Checker that grants every operation on every resource, ignoring all arguments, including null
 * ones.
 */
public class AdminPmChecker implements PmChecker {

	/** 
	 * 恒返回 true
	 * @see com.mellavex.eacl.PmChecker#check(com.mellavex.ecore.resource.ResourceId, java.lang.String)
	 */
	public boolean check(ResourceId resourceid, String oper) {
		return true;
	}

	/** 
	 * 恒返回 true
	 * @see com.mellavex.eacl.PmChecker#check(com.mellavex.ecore.resource.ResourceId, java.lang.String, boolean)
	 */
	public boolean check(ResourceId resourceid, String oper,
			boolean deniedThrowit) {
		return true;
	}

	/** 
	 * 恒返回 true
	 * @see com.mellavex.eacl.PmChecker#check(com.mellavex.ecore.resource.ResourceId, java.util.Collection, java.lang.String, boolean)
	 */
	public boolean check(ResourceId resource,
			Collection<ResourceId> parents, String operation,
			boolean deniedThrowit) {
		return true;
	}

	/** 
	 * 恒返回 true
	 * @see com.mellavex.eacl.PmChecker#check(java.lang.String, java.lang.String)
	 */
	public boolean check(String resourceid, String oper) {
		return true;
	}

	/** 
	 * 恒返回 true
	 * @see com.mellavex.eacl.PmChecker#check(java.lang.String, java.lang.String, boolean)
	 */
	public boolean check(String resourceid, String oper,
			boolean deniedThrowit) {
		return true;
	}

	/** 
	 * 恒返回 true
	 * @see com.mellavex.eacl.PmChecker#check(java.lang.String, java.lang.String, int)
	 */
	public boolean check(String resourceid, String oper, int operarea) {
		return true;
	}

	/** 
	 * 恒返回 null
	 * @see com.mellavex.eacl.PmChecker#getOrgResouceids()
	 */
	public Set<String> getOrgResouceids() {
		// Returns null rather than an empty set, so callers must treat null as "no org
		// restriction" and not iterate over it.
		return null;
	}

	/** 
	 * 恒返回 true
	 * @see com.mellavex.eacl.PmChecker#containsRole(java.lang.String)
	 */
	public boolean containsRole(String roleid) {
		// Reports membership in every role, whatever the role id.
		return true;
	}

	/**
	 * 恒返回 true
	 * @see com.mellavex.eacl.PmChecker#check(com.mellavex.ecore.resource.ResourceId, java.util.Collection, java.lang.String)
	 */
	@Override
	public boolean check(ResourceId resourceid,
			Collection<ResourceId> parenRes, String oper) {
		return true;
	}

	
	/**
	 * 恒返回 null
	 * @see com.mellavex.eacl.PmChecker#getAllPm()
	 */
	@Override
	public List<PmCollection> getAllPm() {
		// Returns null rather than a list, unlike AbsPmChecker, which always returns at least one
		// entry.
		return null;
	}

	/** 
	 * 恒返回 true
	 * @see com.mellavex.eacl.PmChecker#check(com.mellavex.ecore.resource.ResourceId, java.lang.String, int)
	 */
	public boolean check(ResourceId resourceid, String oper, int operarea) {
		return true;
	}

}
