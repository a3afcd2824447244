/*
 * Serves the free-access settings page and its JSON commands under /eacl/freeaccess, where each
 * stored entry ties a user id to a set of IPs. Every entry point first checks permission on the
 * EACL$16$freeaccess resource through checkMgrPm, which lets an admin login through and otherwise
 * asks that login's PmChecker. Delete, add and edit wrap their FreeAccessService call in a cluster
 * resource lock keyed by the same resource id and release it in a finally block. Successful writes
 * and listings are written to the LogService as info entries, and failures as error entries before
 * the exception is rethrown. Entries are turned into JSON by doUser2JSON, which takes the display
 * name from the admins first and then from ordinary users.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.freeaccess.FreeAccessService;
import com.mellavex.eacl.freeaccess.FreeAccessUserEntity;
import com.mellavex.eacl.log.EaclFreeaccessModuleOperationRegistory;
import com.mellavex.eacl.user.admin.AdminUser;
import com.mellavex.eacl.user.admin.AdminsManager;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eweb.ResourceForward;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.exception.PermissionDenyException;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The same resource string serves as the page's resource path, the permission resource, the lock
 * key and the log resource id.
 */
@Controller
@RequestMapping("/eacl/freeaccess")
@ResourcePath("EACL$16$freeaccess")
public class ActionFreeAccess{

	private static final String EACL_FREEACCESS = "EACL$16$freeaccess";

	/**
	 * Supplies the user service, which bindIP uses to check a user id and doUser2JSON uses to get
	 * the caption of a non-admin user.
	 */
	@Autowired
	private UserOrgServiceFactory uoService;
	@Autowired
	private FreeAccessService freeAccessMgr;
	@Autowired
    private Cluster cluster;
	@Autowired
	private LogService logService;

	/**
	 * Plain request on the mapped path; the page is shown only after the view check in toPage.
	 */
	@RequestMapping
	public String forwardPage(HttpServletRequest req) {
		return toPage(req);
	}

	/**
	 * Entry used when the page is opened as a resource; it shares toPage, so both routes enforce
	 * the same view check.
	 */
	@ResourceForward
	public String forwardResource(HttpServletRequest req){
		return toPage(req);
	}
	
	/**
	 * checkViewPm throws PermissionDenyException instead of returning false, so the view name is
	 * returned only to permitted users.
	 */
	private String toPage(HttpServletRequest req) {
		checkViewPm(req);
		return "/eacl/freeaccess/freeaccessmgr";
	}

	/**
	 * Deletes the comma-separated entry ids given in the ids parameter; for example ids=a,b makes
	 * two deleteFreeAccessUser calls in turn while the lock is held. Needs the delete operation on
	 * the resource.
	 */
	@RequestMapping(params = "cmd=delete")
	@ResponseBody
	private String doDeleteUsers(HttpServletRequest req) throws IOException {
		if (!checkMgrPm(req, "delete")) {
			throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.action.actionfreeaccess.permissiondenydeletebindip", 
					"您没有删除免登录IP权限") );
		}

		// start is passed to every log entry this request writes, so the logged time is measured
		// from here.
		long start = System.currentTimeMillis();
		final String delcap = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.deluser", 
				"删除免登录用户", I18N.getDefaultLocale(), null);
		try{
			Login login = WebUtils.getLogin(req);
			String userIds = req.getParameter("ids");
			
			if(StrFunc.isNull(userIds)) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionfreeaccess.idsisnull",
						"要删除的免登录用户的唯一id不能为空！");
			}
			
			String[] ids = StrFunc.splitByChar(userIds, ',');
			
			// The lock is taken under the login's id, and unlock sits in finally so a failing
			// delete does not leave it held.
			ResLockManager resLockManager = cluster.getResLockManager();
			resLockManager.lock(EACL_FREEACCESS, I18N.getString("com.mellavex.eacl.action.actionfreeaccess.freeacceslock", 
					"删除免登陆用户操作上锁"), login.getId()); // 加锁
            try {
                // A failure on one id leaves the loop, so later ids are not attempted.
                for (String id : ids) {
                	freeAccessMgr.deleteFreeAccessUser(id);
                }
            } finally {
                resLockManager.unlock(EACL_FREEACCESS, login.getId()); // 解锁
            }
            
            String caption = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.delfreeacces", 
            		"删除免登录用户成功", I18N.getDefaultLocale(), null);
            // Written only after every id was deleted; the detail carries the delete caption
            // computed before the try.
            logService.create()
					  .info().start(start)
					  .rid(EACL_FREEACCESS).rname(ResourceUtil.getResource(EACL_FREEACCESS).getCaption(I18N.getDefaultLocale()))
					  .desc(caption).detail(delcap)
					  .op(EaclFreeaccessModuleOperationRegistory.EaclFreeaccessLogOperation.OP_DELFREEACCESS).end()
					  .add();
            return "suc";
		}catch(Exception e){
			String detail = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.deluserfail", "删除免登录用户失败", I18N.getDefaultLocale(), null);
			String delcapfail = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.deluserfailerror", "删除免登录用户异常", I18N.getDefaultLocale(), null);
			addErrorLogs(req, start, delcapfail, detail, EaclFreeaccessModuleOperationRegistory.EaclFreeaccessLogOperation.OP_DELFREEACCESS, e);
			throw e;
		}
	}

	/**
	 * Adds an entry (isNew=true) or edits one (isNew=false) binding userId to ips, and returns the
	 * stored entry as JSON; any other isNew value raises an error. Edits also need the create
	 * operation.
	 */
	@RequestMapping(params = "cmd=bindIP")
	@ResponseBody
	private String doBindIP(HttpServletRequest req) throws IOException, JSONException {
		if (!checkMgrPm(req, "create")) {
			throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.action.actionfreeaccess.permissiondenybindip", 
					"您没有绑定免登录IP权限") );
		}

		long start = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		String isNew = req.getParameter("isNew");
		if (StrFunc.isNull(isNew)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionfreeaccess.isnewisnull",
					"新增或编辑操作状态不能为空！");
		}
		// isNew is also screened for XSS before it is compared.
		SecurityFunc.checkXSSParam(isNew);

		String userId = SecurityFunc.filter(req.getParameter("userId"));
		if (StrFunc.isNull(userId)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionfreeaccess.useridisnull",
					"用户id不能为空！");
		}
		// The literal id admin skips the user-service check below.
		if (!StrFunc.compareStr(userId, "admin")) {
			// 验证用户是否存在
			uoService.getUserService().query(userId, true);
		}

		String ips = SecurityFunc.filter(req.getParameter("ips"));
		if (StrFunc.isNull(ips)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionfreeaccess.ipsisnull",
					"用户要绑定的ip不能为空！");
		}

		I18N.getString("com.mellavex.eacl.action.actionfreeaccess.addfreeacces", 
				"新增免登录用户", I18N.getDefaultLocale(), null);
		String returnStr = null;
		
		ResLockManager resLockManager = cluster.getResLockManager();
		// isNew is non-null here because an empty value was rejected above.
		if (isNew.equals("true")) {
			// In this branch the lock is taken inside the try, so a failure to lock is also
			// written as an error entry.
			try{
				// 加入免登录用户的用户和ip
				resLockManager.lock(EACL_FREEACCESS, I18N.getString("com.mellavex.eacl.action.actionfreeaccess.addfreeacceslock", 
						"新增免登陆用户操作上锁"), login.getId()); // 加锁
				FreeAccessUserEntity user = null;
				try {
					user = freeAccessMgr.addFreeAccessUser(userId, ips);
				} finally {
					resLockManager.unlock(EACL_FREEACCESS, login.getId()); // 解锁
				}
				
				// 返回免登录用户
				returnStr = doUser2JSON(user).toString();
				final String newCap = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.newuser", 
						"新增免登录用户成功", I18N.getDefaultLocale(), null);
				logService.create()
						.info().start(start)
						.rid(EACL_FREEACCESS).rname(ResourceUtil.getResource(EACL_FREEACCESS).getCaption(I18N.getDefaultLocale()))
						.desc(newCap).detail(newCap)
						.op(EaclFreeaccessModuleOperationRegistory.EaclFreeaccessLogOperation.OP_NEWFREEACCESS).end()
						.add();
			}catch(Exception e){
				final String detail = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.newuserfaildetail", "新增免登录用户失败", I18N.getDefaultLocale(), null);
				final String newCapfail = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.newuserfail", "新增免登录用户异常", I18N.getDefaultLocale(), null);
				addErrorLogs(req, start, newCapfail, detail, EaclFreeaccessModuleOperationRegistory.EaclFreeaccessLogOperation.OP_NEWFREEACCESS, e);
				throw e;
			}
		} else if (isNew.equals("false")) {
			// Here the lock is taken before the try, so a failure to lock propagates without an
			// error log entry.
			resLockManager.lock(EACL_FREEACCESS, I18N.getString("com.mellavex.eacl.action.actionfreeaccess.editfreeacceslock", 
					"修改免登陆用户操作上锁"), login.getId()); // 加锁
			try{
				// id picks the stored entry to change; userId and ips are its new values.
				String id = SecurityFunc.filter(req.getParameter("id"));
				FreeAccessUserEntity user = null;
				try {
					user = freeAccessMgr.updateFreeAccessUsers(id, userId, ips);
				} finally {
					resLockManager.unlock(EACL_FREEACCESS, login.getId()); // 解锁
				}
				
				// 返回免登录用户
				returnStr = doUser2JSON(user).toString();
				final String updateCap = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.updateuser", 
						"修改免登录用户成功", I18N.getDefaultLocale(), null);
				logService.create()
						  .info().start(start).desc(updateCap).detail(updateCap)
						  .rid(EACL_FREEACCESS).rname(ResourceUtil.getResource(EACL_FREEACCESS).getCaption(I18N.getDefaultLocale()))
						  .op(EaclFreeaccessModuleOperationRegistory.EaclFreeaccessLogOperation.OP_EDITFREEACCESS).end()
						  .add();
			}catch(Exception e){
				final String detail = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.updateuserfaildetail", "修改免登录用户失败", I18N.getDefaultLocale(), null);
				final String updateCapfail = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.updateuserfail", "修改免登录用户异常", I18N.getDefaultLocale(), null);
				addErrorLogs(req, start, updateCapfail, detail, EaclFreeaccessModuleOperationRegistory.EaclFreeaccessLogOperation.OP_EDITFREEACCESS, e);
				throw e;
			}
		} else {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionfreeaccess.isnewiserror",
					"操作状态isNew【{0}】不合法，请检查！", new Object[]{isNew});
		}
		
		// Holds the JSON set by whichever branch ran.
		return returnStr;
	}

	private void checkViewPm(HttpServletRequest req) {
		if (!checkMgrPm(req, ResourceOper.VIEW.getOperId())) {
			throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.action.actionfreeaccess.permissiondenyview", 
					"您没有查看免登录设置的权限。") );
		}
	}

	/**
	 * Tells whether the current login may perform op on the resource: admins always may, and
	 * everyone else is decided by their PmChecker. Callers pass "delete", "create" or the view
	 * operation id.
	 */
	private boolean checkMgrPm(HttpServletRequest req, String op) {
		Login login = WebUtils.getLogin(req);
		if(login.isAdmin()){
			return true;
		}
		ResourceId resource = ResourceUtil.getResource(EACL_FREEACCESS);
		PmChecker pmcheck = login.getPmChecker();
		return pmcheck.check(resource, op);
	}

	@RequestMapping(params = "cmd=listUsers")
	@ResponseBody
	private String doListUsers(HttpServletRequest req) throws IOException, JSONException {
		checkViewPm(req);
		long start = System.currentTimeMillis();
		String caption = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.viewuserlist", 
				"查看免登录用户列表", I18N.getDefaultLocale(), null);
		try{
			// pageIndex falls back to 0 when the parameter gives no number, and each page holds 20
			// entries; pageIndex=2, for example, asks for page 2 with size 20.
			int pageIndex = StrFunc.str2int(req.getParameter("pageIndex"), 0);
			PageRequest reqs = new PageRequest(pageIndex, 20);
			// Only the current page is rendered; the total for paging comes from cmd=queryCount.
			List<FreeAccessUserEntity> users = freeAccessMgr.listFreeAccessUsers(reqs).list();
			logService.create().info()
					  .start(start)
					  .desc(caption)
					  .detail(caption)
					  .rid(EACL_FREEACCESS).rname(ResourceUtil.getResource(EACL_FREEACCESS).getCaption(I18N.getDefaultLocale()))
					  .op(EaclFreeaccessModuleOperationRegistory.EaclFreeaccessLogOperation.OP_VIEWFREEACCESS).end()
				      .add();
			// Entries whose user cannot be resolved are dropped in doUsers2JSONArr, so a page may
			// return fewer than 20 items.
			String returnUsers = doUsers2JSONArr(users).toString();
			return returnUsers;
		}catch(Exception e){
			String detail = I18N.getString("com.mellavex.eacl.action.actionfreeaccess.viewuserlistfail",
					"查看免登录用户列表失败！", I18N.getDefaultLocale(), null);
			logService.create().error()
					  .exception(e).start(start).desc(detail).detail(detail)
					  .rid(EACL_FREEACCESS).rname(ResourceUtil.getResource(EACL_FREEACCESS).getCaption())
					  .op(EaclFreeaccessModuleOperationRegistory.EaclFreeaccessLogOperation.OP_VIEWFREEACCESS).end()
					  .add();
			throw e;
		}
	}

	/**
	 * Keeps the list order and skips the nulls that doUser2JSON returns.
	 */
	private JSONArray doUsers2JSONArr(List<FreeAccessUserEntity> users) throws JSONException {
		JSONArray arr = new JSONArray();
		for (FreeAccessUserEntity user : users) {
			JSONObject obj = doUser2JSON(user);
			if (obj == null) {
				continue;
			}
			arr.put(obj);
		}
		return arr;
	}

	/**
	 * Builds {id, userId, userName, ips}; userName is the admin's name when userId belongs to an
	 * admin, otherwise the user's caption. Returns null when neither an admin nor a user matches,
	 * so such entries are not shown.
	 */
	private JSONObject doUser2JSON(FreeAccessUserEntity freeAccUser) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", freeAccUser.getId());
		
		String userId = freeAccUser.getUserId();
		obj.put("userId", userId);
		
		AdminUser admin = SpringContextHolder.getBean(AdminsManager.class).getAdmin(userId);
		if (admin != null) {
			obj.put("userName", admin.getName());
		} else {
			// 普通用户
			User user = uoService.getUserService().query(userId, false);
			if (user == null) {
				return null;
			}
			obj.put("userName", user.getCaption());
		}
		obj.put("ips", freeAccUser.getIps());
		return obj;
	}
	
	@RequestMapping(params = "cmd=queryCount")
	@ResponseBody
	private String doQueryCount(HttpServletRequest req) throws IOException {
		checkViewPm(req);
		// Only getTotalCount is read from this result; the listed rows are not used.
		PageRequest reqs = new PageRequest();
		long count = freeAccessMgr.listFreeAccessUsers(reqs).getTotalCount();
		return String.valueOf(count);
	}
	
	@RequestMapping(params = "cmd=getadmins")
	@ResponseBody
	private String doGetAdmins(HttpServletRequest req) throws JSONException, IOException {
		checkViewPm(req);
		JSONArray admininfos = new JSONArray();
		Collection<AdminUser> admins = SpringContextHolder.getBean(AdminsManager.class).listAdmins();
		for (AdminUser admin : admins) {
			JSONObject admininfo = new JSONObject();
			admininfo.put("id", admin.getId());
			admininfo.put("caption", admin.getName());
			admininfos.put(admininfo);
		}
		return admininfos.toString();
	}
	
	/**
	 * Shared error logger for the write commands: it records the exception, the given start time
	 * and an explicit end time against the given operation.
	 */
	private void addErrorLogs(HttpServletRequest req, long start, String caption, String detail, Operation oper, Exception e) {
		logService.create()
				  .exception(e)
				  .error().start(start).desc(caption).detail(detail)
				  .rid(EACL_FREEACCESS).rname(ResourceUtil.getResource(EACL_FREEACCESS).getCaption(I18N.getDefaultLocale())).op(oper).end(System.currentTimeMillis())
				  .add();
	}
}
