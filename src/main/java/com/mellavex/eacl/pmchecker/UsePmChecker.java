/*
 * Checks permissions for a using user. String ids are resolved through the inherited resource
 * tree, the operation area defaults to AREA_SELF, and the inherited four-argument check decides.
 * This class overrides AbsPmChecker's helperCheck, especialCheck and cache getters. The user's
 * permission set comes from PmService.getOwnPmSet, is fetched once per instance, and other caches
 * come from the helper factory for the current session.
 */
package com.mellavex.eacl.pmchecker;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.login.SessionManager;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.server.LoginId;
import com.mellavex.eres.OperAreaType;
import com.mellavex.eres.ResourceOper;
import com.mellavex.util.StrFunc;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 使用人员判断权限
 */
@Scope("prototype")
@Component
public class UsePmChecker extends AbsPmChecker {
	
	private String sessionId;
	
    /**
     * Only this constructor records a session id, which listOtherPmCache needs. The String
     * constructor leaves it null.
     */
    public UsePmChecker(LoginId login){
    	this(login.getId());
    	sessionId = login.getSessionId();
    }
    
	public String getUserId() {
		return loginId;
	}
	
	public UsePmChecker(String userid){
		super();
		this.loginId = userid;
	}
    
	@Autowired
	private PmService pmService;
	
	/**
	 * Cached per instance; prototype scope gives each bean lookup a fresh, empty cache.
	 */
	private PmCollection pms;
	
	@Autowired
	private SessionManager sessionMgr;
	
	@Autowired
	private AuthPmTreeHelperFactory helper;
	
	@Autowired
	private RoleService roleService;

	@Override
	protected int helperCheck(ResourceId resource, String operation, int operarea,
			PmChecker pmChecker) {
		return helper.check(resource, operation, operarea, this);
	}

	@Override
	public boolean check(ResourceId resourceid, String oper) {
		return check(resourceid, oper, OperAreaType.AREA_SELF.getType());
	}

	@Override
	public boolean check(String resourceid, String oper, int operarea) {
		// An id the resource tree does not know yields false rather than an exception.
		ResourceId resource = restree.getResource(resourceid);
		if (resource != null) {
			return check(resource, oper, operarea);
		}
		return false;
	}

	@Override
	public boolean check(ResourceId resource, String operation, int operarea) {
		return check(resource, null, operation, operarea);
	}

	@Override
	public boolean containsRole(String roleid) {
		// This goes back to PmService on every call. Only role-type hosts are compared with
		// roleid.
		Collection<PmHost> hosts = pmService.listPmHosts(this.loginId);
		for (PmHost host : hosts) {
			if (host.getAuthType() == AuthType.ROLE.getType()) {
				if (host.getAuthid().equals(roleid)) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected PmCollection getOwnPmCache() {
		if (pms == null) {
			// Loaded through getOwnPmSet on first use. A null result is not kept, so the next call
			// asks again.
			pms = pmService.getOwnPmSet(this.loginId);
		}
		return pms;
	}

	protected List<PmCollection> listOtherPmCache() {
		if (!StrFunc.isNull(sessionId)) {
			Login login = sessionMgr.getSession(sessionId);
			return helper.listPmCache(login);
		}
		return null;
	}

	@Override
	protected boolean especialCheck(ResourceId resourceid,
			Collection<ResourceId> upres, String oper) {
		boolean hasView = false;
		String viewid = ResourceOper.VIEW.getOperId();
		// An owned resource needs just one parent with view or manager permission. An unowned one
		// needs a parent with such permission and an owned parent, found in any order. For
		// example, with parents [A viewable but not owned, B neither], A sets hasView, B never
		// sets isOwner, and the loop ends returning false. Empty parents give false.
		if (checkOwner(resourceid)) {
			for (ResourceId res : upres) {
				if (hasPm(res.getId(), viewid, false) || hasPm(res.getId(), MANAGER, false)) {
					hasView = true;
					break;
				}
			}
			return hasView;
		} else {
			boolean isOwner = false;
			for (ResourceId res : upres) {
				if (!hasView) { //有一个有权限即可
					if (hasPm(res.getId(), viewid, false) || hasPm(res.getId(), MANAGER, false)) {
						hasView = true;
					}
				}
				// 有一个是自己所属资源即可
				if (!isOwner) {
					if (checkOwner(res)) {
						isOwner = true;
					}
				}
				if (isOwner && hasView) { //满足 有一个是自己的机构资源，另外有一个有查看权限
					return true;
				}
			}
			return false;
		}
		
	}

	@Override
	public boolean check(ResourceId resourceid, Collection<ResourceId> parenRes,
			String oper) {
		return check(resourceid, parenRes, oper, OperAreaType.AREA_SELF.getType());
	}
	
}
