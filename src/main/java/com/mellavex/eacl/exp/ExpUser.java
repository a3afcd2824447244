/*
 * Extends User so that expressions can reach the user's organization. The org is looked up by org
 * id through the org service, which is taken from the Spring context, using the held OrgContext.
 * The one-argument constructor makes an empty user, which initUser fills with defaults. The
 * two-argument constructor copies an existing user.
 */
package com.mellavex.eacl.exp;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.StrFunc;

public class ExpUser extends User{
	private static final long serialVersionUID = -77127885950929692L;

	/**
	 * The bean lookup runs on every construction, before the constructor body runs.
	 */
	private UserOrgServiceFactory userorgservice = SpringContextHolder.getBean("userOrgServiceFactory", UserOrgServiceFactory.class);
	
	/**
	 * 查询机构所需的上下文环境
	 */
	private OrgContext orgContext;
	
	public ExpUser(OrgContext orgContext){
		this.orgContext=orgContext;
	}
	
	public ExpUser(OrgContext orgContext,User user){
		// Extfields and orgcaption are not constructor parameters, so they are copied after the
		// superclass constructor.
		super(user.getUserid(),user.getCaption(),user.getOrgid(),user.getPassword(),user.isEnabled(),user.getEmail(),user.getTel(),user.getLastmodifytime(),user.getLastpwdmodifytime(),user.getEffectivedate());
		this.setExtfields(user.getExtfields());
		this.setOrgcaption(user.getOrgcaption());
		this.orgContext=orgContext;
	}
	
	/**
	 * Returns null for a blank org id without a lookup; otherwise queries the org service.
	 */
	public Org ORG() {
		String orgid = this.getOrgid();
		if (StrFunc.isNull(orgid)) {
			return null;
		}
		Org result = userorgservice.getOrgService().query(orgContext, orgid, false);
		return result;
	}
	
	@Override
	protected Object getOrg() {
		String orgid = this.getOrgid();
		if (StrFunc.isNull(orgid)) {
			return null;
		}
		Org result = userorgservice.getOrgService().query(orgContext, orgid, false);
		return result;
	}
}
