/*
 * Applies EACL cluster sync events on the local node. handle matches oper against the
 * EaclClusterConst codes and runs the matching step, which clears caches, re-reads configuration
 * or logs users out, using only the injected Spring beans. The rid argument is not read, and an
 * unmatched oper does nothing.
 */
package com.mellavex.eacl.cluster;

import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.login.SessionManager;
import com.mellavex.eacl.org.BaseConfig;
import com.mellavex.eacl.org.audit.OrgAuditMgr;
import com.mellavex.eacl.permission.ExtendPmManager;
import com.mellavex.eacl.role.RoleRelationCacheManager;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.eacl.user.admin.AdminsManager;
import com.mellavex.ecluster.api.ClusterResourceSyncHandler;
import com.mellavex.ecluster.api.message.ClusterMessage;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EaclClusterResourceSyncHandler implements ClusterResourceSyncHandler{
	@Autowired
	private UserOrgServiceFactory servicefactory;
	@Autowired
	private BaseConfig baseConfig;
	@Autowired
	private OrgAuditMgr orgAuditMgr;
	@Autowired
	private UserPwdSecurityMgr userPwdSecurityMgr;
	@Autowired
	private PmService pmservice;
	@Autowired
	private SessionManager sessionManager;
	@Autowired
	private AdminsManager adminMgr;
	@Autowired
	private ExtendPmManager extendPmManager;
	@Autowired
	private RoleRelationCacheManager roleRelationCacheManager;
	@Override
	public String getModuleId() {
		return "EACL";
	}

	@Override
	public void handle(String rid, String oper, ClusterMessage message) {
		if(StrFunc.compareStr(oper, 	EaclClusterConst.OPER_ORGCONFIG)){//组织机构配置
			handleOrgConfig();
		}else if(StrFunc.compareStr(oper, EaclClusterConst.OPER_BASECONFIG)){//基础配置
			handleBaseConfig();
		}else if(StrFunc.compareStr(oper, EaclClusterConst.OPER_SYNORGFIELD)){//机构同步属性
			handleOrgExpField();
		}else if(StrFunc.compareStr(oper, EaclClusterConst.OPER_SYNUSERFIELD)){//用户同步属性
			handleUserExpField();
		}else if(StrFunc.compareStr(oper, EaclClusterConst.OPER_ORGAUDIT)){//操作日志配置
			handleOrgAudit();
		}else if(StrFunc.compareStr(oper, EaclClusterConst.OPER_USERPW0DSECURITYMGR)){//密码策略
			handleUserPwdSecurityMgr();
		}else if(StrFunc.compareStr(oper, EaclClusterConst.OPER_PM)){//权限
			handlePm();
		}else if(StrFunc.compareStr(oper, EaclClusterConst.OPER_CHANGEPW0D)){//修改系统安全管理员密码
			handleChangePw0d();
		}else if(StrFunc.compareStr(oper, EaclClusterConst.OPER_BACKUPEACL)){//备份还原
			// A backup restore reloads several settings at once through refreshCache instead of
			// running a single step.
			refreshCache();
		}else if(StrFunc.compareStr(oper, EaclClusterConst.OPER_USERSERVICECACHE)){//虚机机构用户缓存的刷新
			// removeOne needs a userid parameter and drops that user's cached entry plus the whole
			// permission cache. removeAll drops the whole user cache but leaves permissions alone,
			// and any other operation value does nothing.
			String operation = (String)message.getParam("operation");
			if(StrFunc.compareStr(operation, "removeOne")){
				String userid = (String)message.getParam("userid");
				this.servicefactory.getUserService().cleanCacheByUserid(userid);
				this.pmservice.removeCache();
			}else if(StrFunc.compareStr(operation, "removeAll")){
				this.servicefactory.getUserService().cleanCache();
			}
		}else if(StrFunc.compareStr(oper, EaclClusterConst.OPER_ORGRSERVICECACHE)){//虚机机构缓存的刷新
			// The cast unboxes, so the message must carry a non-null Boolean isCleanUser or this
			// throws NullPointerException. When it is true, the user cache is cleared before the
			// org cache.
			boolean isCleanUser = (Boolean)message.getParam("isCleanUser");
			if(isCleanUser){
				this.servicefactory.getUserService().cleanCache();
			}
			this.servicefactory.getOrgService().cleanCache();
		}else if(StrFunc.compareStr(oper, EaclClusterConst.OPER_ROLERELATIONCACHE)){//角色缓存的刷新
			this.roleRelationCacheManager.cleanCache();
		}
	}

	private void handleChangePw0d() {
		adminMgr.reloadAdmin();
	}

	/**
	 * Clears the core permission cache first and then the extended permission cache, which
	 * ExtendPmManager holds separately.
	 */
	private void handlePm() {
		pmservice.removeCache();
		extendPmManager.clearCache();//清空扩展的权限缓存
	}

	/**
	 * 密码策略
	 */
	private void handleUserPwdSecurityMgr() {
		userPwdSecurityMgr.reInit();
	}

	/**
	 * 操作日志配置
	 */
	private void handleOrgAudit() {
		orgAuditMgr.reInit();
	}

	/**
	 * 用户同步属性
	 */
	private void handleUserExpField() {
		// The user service is torn down, its cache re-initialised and then emptied, in that order.
		// handleOrgExpField follows the same order for the org service.
		UserService userService=servicefactory.getUserService();
		userService.destroy();
		userService.cacheInit();
		userService.cleanCache();
	}

	/**
	 * 组织同步属性
	 */
	private void handleOrgExpField() {
		OrgService orgService=servicefactory.getOrgService();
		orgService.destroy();
		orgService.cacheInit();
		orgService.cleanCache();
	}

	/**
	 * 基础配置
	 */
	private void handleBaseConfig() {
		OrgService orgService=servicefactory.getOrgService();
		orgService.cleanCache();
		baseConfig.reInit();
	}

	/**
	 * 组织机构配置
	 */
	private void handleOrgConfig() {
		// Releasing the org configuration cache is followed by logging out every session on this
		// node, so users must log in again after an org configuration change.
		servicefactory.getOrgConfig().cacheRelease();
		sessionManager.loginoutAll();
	}

	@Override
	public String getModuleName() {
		return I18N.getString("com.mellavex.eacl.cluster.eaclclusterresourcesyshandler.caption", "用户权限" );
	}
	
	/**
	 * Reloads org configuration, base configuration, audit settings and password policy, then
	 * clears the core and extended permission caches. Unlike handleOrgConfig it does not log
	 * sessions out, and unlike handleBaseConfig it does not clear the org service cache.
	 */
	public void refreshCache(){
		servicefactory.getOrgConfig().cacheRelease();
		baseConfig.reInit();
		orgAuditMgr.reInit();
		userPwdSecurityMgr.reInit();
		pmservice.removeCache();
		extendPmManager.clearCache();//清除备份还原中的清空扩展的权限缓存
	}
}
