/*
 * Per-login permission checker built from a Login. Every check overload without an area uses
 * AREA_SELF and ends in the inherited main check. Its own permissions come from PmService, loaded
 * on first use and kept for the instance. It supplies no extra collections, so only the personal
 * collection is searched. Being prototype-scoped, each instance serves the login it was built
 * with.
 */
package com.mellavex.eacl.pmchecker;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.eres.OperAreaType;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 权限检查实现类，<font color="red">多例性对象</font>
 */
@Component
@Scope("prototype")
public class AuthPmChecker extends  AbsPmChecker implements PmChecker {
	/**
	 * Id taken from the login; getUserId returns it, and the permission cache is loaded for it.
	 */
	private String loginId;
	private PmCollection pms;
	@Autowired
	private PmService pmService;
	@Autowired
	private RoleService roleService; 
	
	/**
	 * 构造
	 */
	public AuthPmChecker(Login login){
		this.loginId = login.getId();
	}
	
	@Override
	public String getUserId() {
		return loginId;
	}
	
	/** 
	 * @see com.mellavex.eacl.PmChecker#check(com.mellavex.ecore.resource.ResourceId, java.lang.String)
	 */
	public boolean check(ResourceId resourceid, String oper) {
		return check(resourceid, oper, OperAreaType.AREA_SELF.getType());
	}
	
	/** 
	 * @see com.mellavex.eacl.PmChecker#check(com.mellavex.ecore.resource.ResourceId, java.lang.String, int)
	 */
	public boolean check(ResourceId resource, String operation, int operarea) {
		return super.check(resource, null, operation, operarea);
	}
	
	/** 
	 * @see com.mellavex.eacl.PmChecker#check(java.lang.String, java.lang.String, int)
	 */
	public boolean check(String resourceid, String oper, int operarea) {
		// An id the resource tree cannot resolve is denied without reaching the main check.
		ResourceId resource = restree.getResource(resourceid);
		if(resource != null) {
			return check(resource,oper,operarea);
		} else {
			return false;
		}
	}

	/** 
	 * @see com.mellavex.eacl.PmChecker#containsRole(java.lang.String)
	 */
	public boolean containsRole(String roleid) {
		// Always false in this checker.
		return false;
	}

	@Override
	protected PmCollection getOwnPmCache() {
		// Fetched once from PmService, after which the same collection object is returned.
		if(pms == null){
			pms = pmService.getOwnPmSet(loginId);
		}
		return pms;
	}
	
	@Override
	protected List<PmCollection> listOtherPmCache() {
		// Null means no other collections, so the grant and deny searches use only the personal
		// collection.
		return null;
	}

	/** 
	 * @see com.mellavex.eacl.PmChecker#check(com.mellavex.ecore.resource.ResourceId, java.util.Collection, java.lang.String)
	 */
	public boolean check(ResourceId resourceid, Collection<ResourceId> parenRes, String oper) {
		return check(resourceid, parenRes, oper, OperAreaType.AREA_SELF.getType());
	}

}
