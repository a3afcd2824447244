/*
 * Extends Org so that expressions can reach an org's parent and its chain of ancestors. Each of
 * these is looked up by id through the org service, which is taken from the Spring context, using
 * the OrgContext held by the instance. The one-argument constructor makes an empty org, which
 * initOrg then fills with default values. The two-argument constructor copies an existing Org.
 * Every call queries the service again, and nothing is cached.
 */
package com.mellavex.eacl.exp;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;

import java.util.ArrayList;
import java.util.List;

/**
 * Built with new, as initOrg does, so the factory for PARENTORG and parent lookups is taken from
 * the Spring context.
 */
public class ExpOrg extends Org{
	/**
	 * The bean lookup runs on every construction, before the constructor body sets orgContext.
	 */
	private UserOrgServiceFactory userorgservice = SpringContextHolder.getBean("userOrgServiceFactory", UserOrgServiceFactory.class);
	
	/**
	 * 查询机构所需的上下文环境
	 */
	private OrgContext orgContext;

	/**
	 * 查询机构所需的上下文环境
	 */
	public ExpOrg(OrgContext orgContext){
		this.orgContext=orgContext;
	}

	public ExpOrg(OrgContext orgContext,Org org){
		// The superclass constructor takes only these values, so upids, extfields, isleaf and
		// locked are copied separately below.
		super(org.getOrgid(),org.getCaption(),org.getParentId(),org.isIsjc(),org.isEnabled(),org.getGovernor(),org.getTel(),org.getDescription(),org.getFromdate(),org.getTodate(),org.getCreatedate());
		this.setUpids(org.getUpids());
		this.setExtfields(org.getExtfields());
		this.setIsleaf(org.isIsleaf());
		this.setLocked(org.isLocked());
		this.orgContext=orgContext;
	}
	
	/**
	 * Unlike _exp_getParent, an exception from query is not wrapped here.
	 */
	public Org PARENTORG(){
		if(StrFunc.isNull(this.parentId))return null;
		Org result=userorgservice.getOrgService().query(orgContext,this.parentId,false);
		return result;
	}
	
	@Override
	protected Org _exp_getParent() {
		if(StrFunc.isNull(this.parentId))return null;
		try {
			return userorgservice.getOrgService().query(orgContext,this.parentId,false);
		} catch (Exception e) {
			ExceptionHandler.rethrowRuntimeException(e);
		}
		return null;
	}
	
	@Override
	protected Object _exp_getParents() {
		try {
			// Each org is inserted at index 0, so the array starts at the root. For example, C
			// (parent B), then B (parent A), then A (no parent) gives [A, B, C].
			List lst = new ArrayList();
			Org department = this;
			String dptParentId;
			// The walk stops when an org's parent id is null or when the query returns null.
			for (; department != null;) {
				lst.add(0, department);
				dptParentId = department.getParentId();
				if (dptParentId == null) break;
				department = userorgservice.getOrgService().query(orgContext,dptParentId,false);
			}
			Org[] ids = new Org[lst.size()];
			lst.toArray(ids);
			return ids;
		} catch (Exception e) {
			ExceptionHandler.rethrowRuntimeException(e);
		}
		return null;
	}

}
