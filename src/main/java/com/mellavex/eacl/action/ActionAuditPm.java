/*
 * Serves the permission-review page and the actions that approve or refuse the pending permission
 * changes of one permission holder (user, role, org or sub-org), identified by authid and
 * authtype. The page requires VIEW and both decisions require MANAGE on EACL$16$permissionverify,
 * checked through the login's permission checker. Each decision takes a lock on that same resource
 * id under the login id, calls PmAuditManager, releases the lock in a finally block, and writes a
 * log entry whose detail text uses the caption built by pmHost2log. The compare and list endpoints
 * only read from PmAuditManager and return JSON.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.log.EaclAuditPmModuleOperationRegistory;
import com.mellavex.eacl.log.EaclRoleModuleOperationRegistory;
import com.mellavex.eacl.log.EaclUserOrgModuleOperationRegistory;
import com.mellavex.eacl.permission.AuditComparPm;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.PmAuditManager;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.log.Log;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eweb.ResourceForward;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 权限审批
 * @ClassName: ActionAuditPm 
 *
 */
@Controller
@RequestMapping("/eacl/auditpm")
@ResourcePath("EACL$16$permissionverify")
public class ActionAuditPm{

	/**
	 * Supplies the resource lock manager taken around approve and refuse.
	 */
	@Autowired
    private Cluster cluster;
	@Autowired
	private LogService logService;
	@Autowired
	private UserOrgServiceFactory userOrgService;
	@Autowired
	private RoleService roleService;
	
	/**
	 * Holds the pending permission changes; every endpoint except the page forwards delegates to
	 * it.
	 */
	@Autowired
	private PmAuditManager auditmanager;
	 /**
	  * Both entry points, the plain mapping and the resource forward, share the same VIEW check in
	  * toPage.
	  */
	 @RequestMapping
	 public String forwardPage(HttpServletRequest req) {
	        return toPage(req);
	 }
	 
	 @ResourceForward
	 public String forwardResource(HttpServletRequest req) {
	        return toPage(req);
	 }
	 private String toPage(HttpServletRequest req) {
	        Login login = WebUtils.getLogin(req);//check 查看权限
	        // The check's return value is ignored, so the view name is returned whenever the check
	        // completes without throwing.
	        login.getPmChecker().check("EACL$16$permissionverify", ResourceOper.VIEW.getOperId(), true);
	        return "/eacl/auditpm/auditpm";
	 }
	 /**
	     * @Title: refuseauditPm
	     * @Description: 拒绝审批操作
	     */
	 @RequestMapping(params = { "cmd=refuseaudit" })
	 @ResponseBody 
	 public String refuseauditPm(HttpServletRequest req) {
		 // The log is started before the permission check, so a denied check is also recorded
		 // through the catch block below.
		 Log log=logService.create().start();
		    try {
		    	Login login = WebUtils.getLogin(req);
		        //拒绝审批需要manage权限
		    	login.getPmChecker().check("EACL$16$permissionverify", ResourceOper.MANAGE.getOperId(), true);
		    	//首先添加日志
		    	String caption = I18N.getString("com.mellavex.eacl.action.actionauditpm.auditpmlock", "权限审核", I18N.getDefaultLocale(),null);
	            // The entry is tied to the review resource itself, named by that resource's
	            // caption in the default locale.
	            log.desc(caption).op(EaclAuditPmModuleOperationRegistory.EaclAuditPmLogOperation.OP_REFUSEPM).rid("EACL$16$permissionverify").rname(ResourceUtil.getResource("EACL$16$permissionverify").getCaption(I18N.getDefaultLocale()));
		        ResLockManager resLockManager =cluster.getResLockManager();
		        String authid=req.getParameter("authid");
		        SecurityFunc.checkXSSParam(authid);
		        String authtype=req.getParameter("authtype");
		        // authtype falls back to the USER type when missing or not numeric.
		        int authType=StrFunc.parseInt(authtype,AuthType.USER.getType());
		        PmHost pmhost=PmHost.createPmHost(authid, authType);
		        //进行锁定操作
		        resLockManager.lock("EACL$16$permissionverify", I18N.getString("com.mellavex.eacl.action.actionauditpm.refuseauditpmlock", "拒绝审批操作上锁"), login.getId());
		        // The unlock sits in finally so a failing refusal still releases the lock; the
		        // lock call precedes the try, so a failed lock attempt has nothing to release.
		        try {
		        	auditmanager.refuseAuditPermission(pmhost);
		        	
				} finally {
					 //解锁
					 resLockManager.unlock("EACL$16$permissionverify", login.getId());
				 }
		      //将pmhost转换成一些参数映射到日志中
			    Map<String, Object> pmHostlog = pmHost2log(pmhost);
		        // The caption names the holder by its id, not by its resolved name.
		        String hostLogCaption = (String) pmHostlog.get("caption");
		      //生成日志detail信息
			    String detail = I18N.getString("com.mellavex.eacl.action.actionauditpm.refuseauditpmsess", "拒绝审批[{0}]成功。", I18N.getDefaultLocale(), new Object[] { hostLogCaption });
	            // Success is logged only after the refusal has returned and the lock has been
	            // released.
	            log.info().end().detail(detail).add();
		    }catch (Exception e) {
		        String detail=I18N.getString("com.mellavex.eacl.action.actionauditpm.refuseauditpmfail","拒绝审批失败。",I18N.getDefaultLocale(),null);
		        // Any failure in the block, including the permission check or the lock, is logged
		        // with its exception before a generic error is thrown; the original exception is
		        // not passed to throwRuntimeException.
		        log.error().exception(e).end().detail(detail).add();
		        ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionauditpm.refuseauditpmfail","拒绝审批失败。");
		    }
		    // This fixed string is the response body on success.
		    return  "refusesuccess";
	 }
	 
	 /**
	  * @Title: auditPm
	  * @Description: 审批权限
	  */
	 @RequestMapping(params = { "cmd=audit" })
	 @ResponseBody 
	 public String auditPm(HttpServletRequest req) {
		 // Same sequence as refuseauditPm: start the log, check MANAGE, lock, call the manager,
		 // unlock in finally, then log the outcome.
		 Log log=logService.create().start();
		 try {
        	 Login login = WebUtils.getLogin(req);
		        //通过审批需要manage权限
        	 login.getPmChecker().check("EACL$16$permissionverify", ResourceOper.MANAGE.getOperId(), true);
		        //首先添加日志
			 String caption = I18N.getString("com.mellavex.eacl.action.actionauditpm.auditpmlock", "权限审核", I18N.getDefaultLocale(),null);
	         log.desc(caption).op(EaclAuditPmModuleOperationRegistory.EaclAuditPmLogOperation.OP_AUDITPM).rid("EACL$16$permissionverify").rname(ResourceUtil.getResource("EACL$16$permissionverify").getCaption(I18N.getDefaultLocale()));
			 AuditComparPm comparPm=null;
			 String authid=req.getParameter("authid");
			 SecurityFunc.checkXSSParam(authid);
			 String authtype=req.getParameter("authtype");
			 int authType=StrFunc.parseInt(authtype,AuthType.USER.getType());
			 PmHost pmHost=PmHost.createPmHost(authid, authType);
			 ResLockManager resLockManager =cluster.getResLockManager();
			 resLockManager.lock("EACL$16$permissionverify", I18N.getString("com.mellavex.eacl.action.actionauditpm.passauditpmlock", "通过审批操作上锁"), login.getId());
			   try {
				   // The comparison returned by the approval feeds the added and removed lists in
				   // the log detail below.
				   comparPm=auditmanager.auditPermission(pmHost);
			 	}finally {
					 //解锁
			 		 resLockManager.unlock("EACL$16$permissionverify", login.getId());
				 }
			 //将pmhost转换成一些参数映射到日志中
			    Map<String, Object> pmHostLog = pmHost2log(pmHost);
		        String hostLogCaption = (String) pmHostLog.get("caption");
			 // The log uses the true form of these getters, while the compare endpoint uses the
			 // false form.
			 Collection<String> addPms = comparPm.getAddPms(true);
		     Collection<String> removePms = comparPm.getRemovePms(true);
		      //生成日志detail信息
			    String detail = I18N.getString("com.mellavex.eacl.action.actionauditpm.passauditsuccess", "通过审批成功。\r\n{0}。\r\n新增权限如下:{1};\r\n删除权限如下:{2}。", I18N.getDefaultLocale(), new Object[] {hostLogCaption, addPms, removePms });
	            log.info().detail(detail).end().add();
	    } catch (Exception e) {
	        String detail=I18N.getString("com.mellavex.eacl.action.actionauditpm.auditpmfail", "通过审批失败。", I18N.getDefaultLocale(), null);
	        log.error().detail(detail).exception(e).end().add();
	        // Unlike refusal, the original exception is handed to rethrowRuntimeException along
	        // with the message key.
	        ExceptionHandler.rethrowRuntimeException(e,"com.mellavex.eacl.action.actionauditpm.auditpmfail","通过审批失败。");
	    }




    	return "auditsuccess";
	 }
	 
	 /**
	  * Returns the permissions to be added, kept and removed for one holder; each value is a
	  * string produced by JsonUtils.toJSONString, so the client receives JSON text inside string
	  * fields rather than nested arrays.
	  */
	 @RequestMapping(params = { "cmd=compareaudit" })
	 @ResponseBody 
	 public  String listpermission(HttpServletRequest req) throws Exception {
		 //获取权限审核对应的权限实体
		 String authid=req.getParameter("authid");
		 SecurityFunc.checkXSSParam(authid);
			 String authtype=req.getParameter("authtype");
			 SecurityFunc.checkXSSParam(authtype);
			 // authtype falls back to the USER type when missing or not numeric.
			 int authType=StrFunc.parseInt(authtype,AuthType.USER.getType());
			 PmHost pmhost=PmHost.createPmHost(authid, authType);
			 AuditComparPm collection=auditmanager.getComparePermissions(pmhost);
			 JSONObject comparePms =new JSONObject();
		     comparePms.put("added",JsonUtils.toJSONString(collection.getAddPms(false)));
		     comparePms.put("keeped",JsonUtils.toJSONString(collection.getKeepPms(false)));
		     comparePms.put("removed",JsonUtils.toJSONString(collection.getRemovePms(false)));;
	    return comparePms.toString();
	 } 
	 @RequestMapping(params = { "cmd=listaudits" })
	 @ResponseBody 
	 public  String listaudits(HttpServletRequest req) throws Exception {
		 //获取待审核的授权者列表
		 List<PmHost> needAuditPmHosts = auditmanager.getNeedAuditPmHosts();
		 // Each pending holder becomes an object with authid and authType, in the order the
		 // manager returns them.
		 JSONArray pmhosts = new JSONArray();
         for (int i = 0; i < needAuditPmHosts.size(); i++) {
             PmHost pmhost = needAuditPmHosts.get(i);
             JSONObject jsonpmhost = new JSONObject();
             jsonpmhost.put("authid", pmhost.getAuthid());
             jsonpmhost.put("authType", pmhost.getAuthType());
             pmhosts.put(jsonpmhost);
         }
	    return pmhosts.toString();
	 } 
	//将授权者信息封装成日志参数
	private Map<String, Object> pmHost2log(PmHost host)
	{
		// Collects resid, oper, caption and resName for logging; the callers in this class read
		// only caption.
		Map<String, Object> map=new HashMap<String, Object>();
		int authtype=host.getAuthType();
		String hostid=host.getAuthid();
		// A name already on the host is kept; otherwise it is looked up per type below and stays
		// null if that lookup finds nothing.
		String authName = host.getAuthname();
		if (authtype == AuthType.USER.getType()) {
			// 获得用户信息
		    map.put("resid", ResourceUtil.getResourceId("EACL", EaclResourceConst.RES_TYPE_USER.getType(), hostid));
		    // A USER holder points the log at the user resource and the user-permission edit
		    // operation.
		    map.put("oper", EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_EDITUSERPM);
		    map.put("caption", I18N.getString("com.mellavex.eacl.action.actionpermission.modiuserpermission", "修改用户“{0}”权限", I18N.getDefaultLocale(), new Object[] { hostid }));//userid
		    if (authName == null) {
		         User user = userOrgService.getUserService().query(hostid, false);
		         if (user != null)
		             authName = user.getCaption();
		    }
		} else if (authtype == AuthType.ROLE.getType()) {
		    // 获得角色信息
		    map.put("resid", ResourceUtil.getResourceId("EACL", EaclResourceConst.RES_TYPE_ROLE.getType(), hostid));
		    map.put("oper", EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_EDITROLEPM);
		    map.put("caption", I18N.getString("com.mellavex.eacl.action.actionpermission.modirolepermission", "修改角色“{0}”权限", I18N.getDefaultLocale(), new Object[] { hostid }));
		    // Roles take their display name from Role.getName, while users and orgs use
		    // getCaption.
		    if (authName == null) {
		         Role role = roleService.find(hostid);
		         if (role != null)
		             authName = role.getName();
		    }
		} else if (authtype == AuthType.ORG.getType()) {
		    // 获得机构信息
		    map.put("resid", ResourceUtil.getResourceId("EACL", EaclResourceConst.RES_TYPE_ORG.getType(), hostid));
		    map.put("oper", EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_EDITORGPM);
		    map.put("caption", I18N.getString("com.mellavex.eacl.action.actionpermission.modiorgpermission", "修改机构“{0}”权限", I18N.getDefaultLocale(), new Object[] { hostid }));
		    if (authName == null) {
		         Org org = userOrgService.getOrgService().query(null, hostid, false);
		         if (org != null)
		             authName = org.getCaption();
		    }
		} else if (authtype == AuthType.SUBORG.getType()) {
		    // 获得机构信息
		    map.put("resid", ResourceUtil.getResourceId("EACL", EaclResourceConst.RES_TYPE_ORG.getType(), hostid));
		    // SUBORG reuses the org resource type and org lookup but records the lower-level edit
		    // operation and its own caption.
		    map.put("oper", EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_EDITDPCHPM);
		    map.put("caption", I18N.getString("com.mellavex.eacl.action.actionpermission.modiorglowerpermission", "修改机构“{0}”所有下级权限", I18N.getDefaultLocale(), new Object[] { hostid }));
		    if (authName == null) {
		         Org org = userOrgService.getOrgService().query(null, hostid, false);
		         if (org != null)
		             authName = org.getCaption();
		    }
		} else {
		    // Any other type value aborts with an i18n exception carrying the numeric type.
		    throw new RuntimeException4I18N("com.mellavex.eacl.action.actionpermission.illegaltype", "不合法的授权者类型{0}", new Object[] { authtype });
		}
		// resName may be null when neither the host nor the lookup supplied a name.
		map.put("resName", authName);
		return map;
	}
}
