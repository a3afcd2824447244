/*
 * Serves permission-management requests under /eacl/permission. A single entry point reads the
 * action parameter and dispatches to private handlers that list resource operations, return a
 * grantee's permissions as JSON, save or batch-save permissions, and resolve resource captions and
 * ancestors. Reads combine PmService results with permissions from every extension service, then
 * pmSet2Json adds each resource's ancestor path and caption and drops permissions whose resource
 * cannot be resolved. Saves build Permission objects from a JSON content parameter, take a
 * cluster-wide resource lock around PmAuditManager.saveAuditPermission, sync the permission
 * resource when running clustered, and write an info or error log entry whose fields come from
 * pmHost2log.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.PmFactory;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.log.EaclRoleModuleOperationRegistory;
import com.mellavex.eacl.log.EaclUserOrgModuleOperationRegistory;
import com.mellavex.eacl.permission.AuditComparPm;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.ExtendPmManager;
import com.mellavex.eacl.permission.ExtendPmService;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmAuditManager;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.eacl.role.PowersSeparation;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eres.ResourceOperSets;
import com.mellavex.eres.ResourceTree;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.mellavex.util.UNID;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Holds no mutable state of its own apart from the injected services; each handler works from the
 * request and maps local to the call, so concurrent requests share nothing through this class.
 */
@Controller
@RequestMapping("/eacl/permission")
public class ActionPermission {

	/**
	 * Resource tree used for the operation-set listing, the operations of one resource, and
	 * resource lookups that expose parent links.
	 */
	@Autowired
	private ResourceTree tree;
	
	@Autowired
	private PmService pmService;
	
	@Autowired
	private LogService logService;

	@Autowired
	private PmAuditManager auditService;

	@Autowired
	private PmFactory pmFactory;
	
	/**
	 * Supplies the extension permission services: the one matched by operation builds that
	 * operation's Permission objects on save, and all of them add permissions on reads.
	 */
	@Autowired
	ExtendPmManager extendPmManager;
	
	/**
	 * isOpenPmAudit only decides whether log entries describe a submitted audit application or a
	 * saved change.
	 */
	@Autowired
	private PowersSeparation powers;
	
	/**
	 * Provides the resource lock that serialises saves, and the sync call made after them.
	 */
	@Autowired
	private Cluster cluster;
	
	@Autowired
	private UserOrgServiceFactory userOrgService;
	
	@Autowired
	private RoleService roleService;
	
	private Login getLogin() {
		return WebUtils.getLogin();
	}

	private static final Logger SLF4J = LoggerFactory.getLogger(ActionPermission.class);

	@RequestMapping
	@ResponseBody
	protected Object jsexecute(HttpServletRequest req) throws Exception {
		// Action names compare case-insensitively. The two save actions return null on success,
		// and any action without a handler here also returns null.
		String cmd = req.getParameter("action");
		if ("getrsconfig".equalsIgnoreCase(cmd)) {
			return this.doGetRsconfig(req);

		} else if ("getpms".equalsIgnoreCase(cmd)) {
			return this.doGetPm(req);

		} else if ("savepms".equalsIgnoreCase(cmd)) {
			doSavePm(req);
			return null;
		} else if("batchsavepms".equalsIgnoreCase(cmd)){
			doBatchSavePm(req);
			return null;
		} else if ("checkcanauth".equalsIgnoreCase(cmd)) {
			return doCheckCanAuth(req);
		}else if("getallbyres".equalsIgnoreCase(cmd)){
		}else if("getpmsbyhost".equalsIgnoreCase(cmd)){
		}else if("savebyres".equalsIgnoreCase(cmd)){
		} else if ("getparentrids".equalsIgnoreCase(cmd)) {
			return this.doGetParentRids(req);
		} else if ("getrescaption".equalsIgnoreCase(cmd)) {
			return this.doGetResCaption(req);
		}else if("getresbyrid".equalsIgnoreCase(cmd)){
			return getResByRid(req);
		}
		return null;
	}

	private String getResByRid(HttpServletRequest req) {
		// Takes a comma-separated id list and returns a JSON array with one object per id; if any
		// id does not resolve, the whole response is null rather than a partial array.
		String rids = com.mellavex.util.security.SecurityFunc.checkXSSParam(req, "rids");
		String[] ridsArray = rids.split(",");
		JSONArray jsons = new JSONArray();
		for(String resId:ridsArray){
			ResourceId res = ResourceUtil.getResource(resId);
			if(res==null){
				return null;
			}
			JSONObject json = new JSONObject();
			json.put("rid", resId);
			json.put("caption", res.getCaption());
			json.put("module", res.getModuleId());
			json.put("type", res.getType());
			JSONArray arr = new JSONArray();
			// Walking upward adds the nearest parent first, the reverse of the root-first path
			// that saveRidparents builds.
			while((res=res.getParentNode())!=null){
				arr.put(res.getId());
			}
			json.put("parent",arr);
			jsons.put(json);
		}
		
		return jsons.toString();
	}

	/**
	 * 执行获得资源对象的 配置信息，包括对象的 操作类型、可见区域等。
	 *
	 * @param req
	 * @throws java.lang.Exception
	 * @return
	 */
	private Map<String, ResourceOperSets> doGetRsconfig(
			HttpServletRequest req) throws Exception {
		// Returns the full operation-set map from the tree, whatever the request contains.
		return this.tree.listOpers();
	}

	/**
	 * 执行判断指定id的资源是否可以被授权
	 * 
	 * @param req
	 * @throws Exception
	 * @return 当前用户可授权的操作列表
	 */
	private List<ResourceOper> doCheckCanAuth(HttpServletRequest req)
			throws Exception {
		String rid = req.getParameter("rid");
		rid = SecurityFunc.checkResID(rid);
		rid = SecurityFunc.checkSQLParam(rid);
		List<ResourceOper> opers = this.tree.getResOpers(rid);

		Login login = this.getLogin();
		// Admins receive every operation unfiltered; everyone else gets only the operations the
		// authorization checker allows on this resource.
		if (login.isAdmin()) {
			return opers;
		}
		PmChecker checker = this.pmFactory.createAuthPmChecker(login);
		List<ResourceOper> newOpers = new ArrayList<ResourceOper>();
		for (ResourceOper oper : opers) {
			// A failing check logs the error and drops only that operation, so the remaining
			// operations are still checked.
			try {
				boolean check = checker.check(rid, oper.getOperId(), oper.getArea());
				if (check) {
					newOpers.add(oper);
				}
			} catch (Exception e) {
				SLF4J.error(I18N.getString(
						"com.mellavex.eacl.action.actionpermission.checkcanautherror",
						"校验资源:{0}的授权权限出错", new Object[] { rid }), e);
			}
		}
		return newOpers;
	}

	private PmHost getPmHost(HttpServletRequest req) {
		String authtype = req.getParameter("authtype");
		SecurityFunc.checkSQLParam(authtype);
		// A missing or non-numeric authtype becomes 0 before the host is built.
		int type = StrFunc.str2int(authtype, 0);

		String authid = req.getParameter("authid");
		authid = SecurityFunc.checkXSSParam(authid);
		return PmHost.createPmHost(authid, type);
	}

	private String doGetPm(HttpServletRequest req) throws Exception {
		boolean accOtherUser = StrFunc.parseBoolean(req.getParameter("accOtherUser"),false);
		Login login = WebUtils.getLogin(req);
		String authid = req.getParameter("authid");
		// Another user's grants are for the admin and for those who may grant users or roles.
		if(!StrFunc.compareStr(authid, login.getId()) && !(accOtherUser && (login.isAdmin()
				|| login.getPmChecker().check("EACL$16$userorg", ResourceOper.AUTHORIZE.getOperId())
				|| login.getPmChecker().check("EACL$16$rolemgr", ResourceOper.AUTHORIZE.getOperId())))){
			// Example: user u1 asking for authid u2 passes only with accOtherUser=true and either
			// admin status or AUTHORIZE on one of the two resources; u1 asking for u1 needs
			// neither.
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionpermission.notaccessotheruser", "不能访问其它用户的权限");
		}
		PmHost host = this.getPmHost(req);
		Collection<Permission> pms = new ArrayList<Permission>();
		// A null set from the service counts as no direct permissions rather than as an error.
		Collection<Permission> pmSet = this.pmService.getPmSet(host);
		if (pmSet != null) {
			pms.addAll(pmSet);
		}
		ArrayNode arr = JsonUtils.createArray();
		// 获取扩展权限配置的数据
		Collection<PmHost> hosts = pmService.listHosts(host);
		// Each extension service receives the hosts listed for this host and may contribute its
		// own permissions; a null list is ignored.
		ExtendPmService[] allExtendPmService = extendPmManager.getAllExtendPmService();
		for (ExtendPmService extend : allExtendPmService) {
			Collection<? extends Permission> listPms = extend.listPms(hosts);
			if (listPms != null) {
				pms.addAll(listPms);
			}
		}
		// 将PmSet转为json字符串
		pmSet2Json(arr, pms);
		return arr.toString();

	}

	/**
	 * 
	 * Description:把权限集合转化成json字符串 <br>
	 * 
	 * @param node
	 * @param pmSet
	 */
	private void pmSet2Json(ArrayNode node,
			Collection<Permission> pmSet) {
		// Both maps serve as per-call caches shared across all permissions, so each resource id is
		// looked up in the tree once even when many permissions name it.
		Map<String, String> ridcap = new HashMap<String, String>();
	// 某个资源id包含的所有合法的父id
		Map<String, String> ridparents = new HashMap<String, String>();
		if (pmSet != null) {
			for (Permission pm : pmSet) {
				parsePm2Json(node, pm, ridcap, ridparents);
			}
		}
	}

	private void parsePm2Json(ArrayNode node,
			Permission pm, Map<String, String> ridcap,
			Map<String, String> ridparents) {
		String resourceid = pm.getResourceid();
		// Fills the caches first. A null path means the resource is missing or its lookup failed,
		// and such a permission is left out of the output.
		saveRidparents(ridcap, ridparents, resourceid);
		String parentStrs = ridparents.get(resourceid);
		if (StrFunc.isNull(parentStrs)) {
			return;
		}
		String rescaption = ridcap.get(resourceid);
		// One JSON object per kept permission, with null captions and conditions written as blank
		// strings.
		ObjectNode object = node.addObject();
		object.put("parentids", parentStrs);
		object.put("rescaption", StrFunc.null2blank(rescaption));
		object.put("id", pm.getId());
		object.put("authType", pm.getAuthType());
		object.put("authid", pm.getAuthid());
		object.put("resourceid", resourceid);
		object.put("operation", pm.getOperation());
		object.put("operarea", pm.getOperarea());
		object.put("deny", pm.isDeny());
		object.put("ownerUserid", pm.getOwnerUserid());
		object.put("pmCondition", StrFunc.null2blank(pm.getPmCondition()));
		object.put("resourceType", pm.getResourceType());
		object.put("moduleType", pm.getModuleType());
		object.put("match", pm.isMatch());
		object.put("pmProperty", pm.getPmProperty());
	}

	private void saveRidparents(Map<String, String> ridcap, Map<String, String> ridparents, String resourceid) {
		// containsKey, rather than a get, also treats a cached null as done, so an unresolvable id
		// is not looked up again.
		if (ridparents.containsKey(resourceid)) {
			return;
		}
		List<String> parentIds = new ArrayList<String>();
		try {
			// 查找父ids
			ResourceId resource = this.tree.getResource(resourceid);
			if (resource == null) {
				// 资源不存在
				ridparents.put(resourceid, null);
				return;
			}
			String rescaption = resource.getCaption();

			// A resource named SELF gets a path of just its own id, with no ancestors.
			if (StrFunc.compareStr("SELF", resource.getName())) {
				parentIds.add(resourceid);
			} else {
				if (resource != null) {
					int i = 0;
					while ((resource = resource.getParentNode()) != null) {
						// Inserting at the front keeps the path root first: for id X under parent
						// M under root R, the stored path is "R/M/X".
						parentIds.add(0, resource.getId());
						// i counts ancestors already added, so the 52nd ancestor finds i at 51 and
						// throws; the catch below logs this and caches null, dropping the
						// permission instead of failing the request.
						if (i > 50) { // 避免系统处在死循环的异常
							ExceptionHandler.throwRuntimeException(
									"com.mellavex.eacl.pmchecker.pmcheckerlmpl.cantgetparent",
									"资源id{0}上级超过50级！",
									new Object[] { resourceid });
						}
						i++;
					}
				}
				parentIds.add(resourceid);
			}
			// A caption is cached only when the path was built without error.
			ridcap.put(resourceid, rescaption);
			ridparents.put(resourceid, ArrayFunc.list2Str(parentIds, "/"));
		} catch (Exception e) {
			SLF4J
					.error(
							I18N
									.getString(
											"com.mellavex.eacl.action.actionpermission.canotfindupids",
											"查找资源:{0}和上级资源id出错",
											new Object[] { resourceid }), e);
			ridparents.put(resourceid, null);
		}
	}

	/**
	 * 保存资源对应的权限信息。
	 */
	private void doSavePm(HttpServletRequest req) throws Exception {
		// The start time is used for the duration written into the log entry.
		long curtime=System.currentTimeMillis();
		PmHost host = this.getPmHost(req);
		Login login = WebUtils.getLogin(req);
		try {

			Collection<Permission> pms = this.getPms(req);
			// Parsing and filtering happen before the lock is taken; only the audited save runs
			// while it is held.
			Collection<Permission> pm = this.filterSavePms(host, pms, login);
			ResLockManager resLockManager = cluster.getResLockManager();
			// The lock is held under the login id, and the finally block releases it even when the
			// save throws.
			resLockManager.lock("EACL$16$userpermission",I18N.getString("com.mellavex.eacl.action.actionorgset.savepmlock", "保存权限操作上锁"),login.getId());
			AuditComparPm comparPm = null;
			try{
				comparPm = auditService.saveAuditPermission(pm, host);
			} finally{
				resLockManager.unlock("EACL$16$userpermission",login.getId());
			}

			// Sync runs after the lock is released so other cluster nodes pick up the change.
			if(cluster.isCluster()){
				cluster.syncResource("EACL", "", "permission", null);
			}

			// comparPm carries the added and removed permission lists that end up in the log
			// detail.
			loginfo(req,curtime,host,comparPm);

		} catch (Exception e) {
			// Any failure, including a malformed content parameter, is logged against the host and
			// then rethrown as a runtime exception.
			logerr(req,curtime,host,e);
			ExceptionHandler.rethrowRuntimeException(e);
		}

	}

	/**
	 * 批量授权接口
	 * @param req
	 * @throws Exception
	 */
	private void doBatchSavePm(HttpServletRequest req) throws Exception {
		long curtime=System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		// Batch saves are for admins only; anyone else gets an exception before the content is
		// parsed.
		if(!login.isAdmin()){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgset.noper", "非管理员用户不能使用批量授权接口。");
		}
		String content = SecurityFunc.checkXSSParam(req.getParameter("content"));
		JSONArray jsons = new JSONArray(content);
		Map<PmHost,Collection<Permission>> pmsMap = new HashMap<PmHost,Collection<Permission>>();
		int len = jsons.length();
		for(int i=0;i<len;i++){
			// A blank ownerUserid is set to "admin" before the Permission is built from the JSON.
			JSONObject json = defaultValue(jsons.optJSONObject(i));
			PmHost createPmHost = PmHost.createPmHost(json.optString("authid"), json.optInt("authType"));
			String oper = json.optString("operation");
			JSONArray pmProperty = json.optJSONArray("pmProperty");
			ExtendPmService extendPmService = extendPmManager
			.getExpOperPermissionByOper(oper);
			Permission pm = null;
			// Entries are grouped by host so each grantee is saved in a single call; several
			// entries for the same host merge into one collection.
			Collection<Permission> pms = pmsMap.get(createPmHost);
			if(pms==null){
				pms = new ArrayList<Permission>();
				pmsMap.put(createPmHost, pms);
			}
			// A pmProperty array fans out: an entry carrying three properties yields three
			// permissions, each built from the same JSON, passed through markNewId, and given one
			// property. Without the array, one permission is built.
			if(pmProperty!=null){
				int length = pmProperty.length();
				for(int j = 0;j<length;j++){
					if (extendPmService == null) {
						pm = new Permission(json);
					} else {
						pm = extendPmService
								.createPermission(json);
					}
					pm.markNewId();
					pm.setPmProperty(pmProperty.optString(j));
					pms.add(pm);
				}
			}else{
				if (extendPmService == null) {
					pm = new Permission(json);
				} else {
					pm = extendPmService
							.createPermission(json);
				}
				pm.markNewId();
				pms.add(pm);
			}
		}
		ResLockManager resLockManager = cluster.getResLockManager();
		Set<PmHost> keySet = pmsMap.keySet();
		// Each host is locked, saved and unlocked separately. A failure for one host is only
		// logged and the loop continues, so a batch can partly succeed while the caller sees no
		// error.
		for(PmHost host:keySet){
			AuditComparPm comparPm = null;
			try{
			resLockManager.lock("EACL$16$userpermission",I18N.getString("com.mellavex.eacl.action.actionorgset.savepmlock", "保存权限操作上锁"),login.getId());
			try{
				comparPm = auditService.saveAuditPermission(pmsMap.get(host), host);
			} finally{
				resLockManager.unlock("EACL$16$userpermission",login.getId());
			}
			loginfo(req,curtime,host, comparPm);
			} catch (Exception e) {
				logerr(req, curtime, host,e);
			}
		}
		// A single sync after all hosts, rather than one per host.
		if(cluster.isCluster()){
			cluster.syncResource("EACL", "", "permission", null);
		}
	}
	private JSONObject defaultValue(JSONObject json) {
		String ownerUserid = json.optString("ownerUserid");
		if(StrFunc.isNull(ownerUserid)){
			json.put("ownerUserid", "admin");
		}
		return json;
	}

	/**
	 * 获得需要保存到数据库中的权限信息列表。
	 */
	private Collection<Permission> getPms(HttpServletRequest req)
			throws InstantiationException, IllegalAccessException {

		// Unlike the batch path, there is no owner default and no pmProperty fan-out: each array
		// element becomes exactly one Permission, built by the extension service matched to its
		// operation or by the plain constructor.
		String content = SecurityFunc.filter(req.getParameter("content"));
		Collection<Permission> pms = new ArrayList<Permission>();
		JSONArray jsons = new JSONArray(content);
		int len = jsons.length();
		for(int i=0;i<len;i++){
			JSONObject json = jsons.optJSONObject(i);
			String oper = json.optString("operation");
			ExtendPmService extendPmService = extendPmManager
					.getExpOperPermissionByOper(oper);
			Permission pm;
			if (extendPmService == null) {
				pm = new Permission(json);
			} else {
				pm = extendPmService
						.createPermission(json);
			}
			pms.add(pm);
		}
		return pms;
	}

	/**
	 * 将内存中不需要保存到磁盘的权限信息去除
	 */
	private Collection<Permission> filterSavePms(PmHost host,
			Collection<Permission> pms, Login login) {

		// 收集当前登录用户的拒绝权限，复制给被授权者
		List<PmCollection> allPm = login.getPmChecker().getAllPm();
		// Each copied denial is its own key, so a submitted permission that is equal under
		// Permission's equals can later remove it.
		Map<Permission,Permission> alldenypms = new HashMap<Permission,Permission>();
		if (allPm != null) {
			for (PmCollection denypmColl : allPm) {
				List<Permission> denypms = denypmColl.getPm(true);
				if (denypms != null) {
					for (Permission denyPm : denypms) {
						// Each deny permission of the current login is cloned and retargeted to
						// the host with a fresh id, marked as not inherited, and owned by the
						// login.
						Permission denypm = denyPm.clone();
						denypm.setId(UNID.randomID());
						denypm.setAuthid(host.getAuthid());
						denypm.setAuthType(host.getAuthType());
						denypm.setMatch(false);// 管理员赋给每个人的拒绝全不是继承的
						denypm.setOwnerUserid(login.getId());
						alldenypms.put(denypm, denypm);
					}
				}
			}
		}
		Collection<Permission> ps = new ArrayList<Permission>();

		// 把当前提交的权限过滤
		for (Permission pm : pms) {
			// Inherited permissions (match true) and permissions for any other grantee are
			// skipped; only permissions placed directly on this host are saved.
			if (pm.isMatch() || !StrFunc.compareStr(host.getAuthid(), pm.getAuthid())
					|| host.getAuthType() != pm.getAuthType()) {
				continue;
			}
			ps.add(pm);

			//检测上级权限里面是否有这个权限
			alldenypms.remove(pm);

		}

		//新提交的权限里面没有上级权限直接添加而不需要校验是否有上级在父权限里面（上级权限已经把继承字段底为true了）
		for (Permission pm : alldenypms.values()) {
			// Copied denials that no submitted permission matched are appended, so the saved set
			// holds them alongside the submitted entries.
			ps.add(pm);
		}

		return ps;
	}

	private Map<String, Object> pmHost2log(PmHost host){
		Map<String, Object> map= new HashMap<String, Object>();
		int authtype = host.getAuthType();
		String hostid =host.getAuthid();
		String authName = host.getAuthname();

		// The auth type picks the log resource id, the operation and the caption text; SUBORG
		// reuses the org resource type but has its own operation and caption.
		if(authtype==AuthType.USER.getType()){//用户权限信息
			//     构造一个用户名为[$用户名$]的资源
			map.put("resid", ResourceUtil.getResourceId("EACL",EaclResourceConst.RES_TYPE_USER.getType(),hostid));
			map.put("oper", EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_EDITUSERPM);
			map.put("caption",I18N.getString("com.mellavex.eacl.action.actionpermission.modiuserpermission", "修改用户“{0}”权限", I18N.getDefaultLocale(), new Object[]{hostid}));

			// The display name is looked up only when the host carries none, and it stays null
			// when the user, role or org is not found.
			if(authName==null){
				User user = userOrgService.getUserService().query(hostid, false);
				if(user!=null){
					authName = user.getCaption();
				}
			}
		}else if(authtype==AuthType.ROLE.getType()){//角色权限信息
			map.put("resid", ResourceUtil.getResourceId("EACL",EaclResourceConst.RES_TYPE_ROLE.getType(),hostid));
			map.put("oper", EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_EDITROLEPM);
			map.put("caption",I18N.getString("com.mellavex.eacl.action.actionpermission.modirolepermission", "修改角色“{0}”权限", I18N.getDefaultLocale(), new Object[]{hostid}));

			if(authName==null){
				Role role = roleService.find(hostid);
				if(role!=null){
					authName = role.getName();
				}
			}
		}else if(authtype==AuthType.ORG.getType()){//机构权限信息
			map.put("resid", ResourceUtil.getResourceId("EACL",EaclResourceConst.RES_TYPE_ORG.getType(),hostid));
			map.put("oper", EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_EDITORGPM);
			map.put("caption",I18N.getString("com.mellavex.eacl.action.actionpermission.modiorgpermission", "修改机构“{0}”权限", I18N.getDefaultLocale(), new Object[]{hostid}));

			if(authName==null){
				Org org = userOrgService.getOrgService().query(null,hostid, false);
				if(org!=null){
					authName = org.getCaption();
				}
			}
		}else if(authtype==AuthType.SUBORG.getType()){//机构所有下级权限信息
			map.put("resid", ResourceUtil.getResourceId("EACL",EaclResourceConst.RES_TYPE_ORG.getType(),hostid));
			map.put("oper", EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_EDITDPCHPM);
			map.put("caption",I18N.getString("com.mellavex.eacl.action.actionpermission.modiorglowerpermission", "修改机构“{0}”所有下级权限", I18N.getDefaultLocale(), new Object[]{hostid}));
			if(authName==null){
				Org org = userOrgService.getOrgService().query(null,hostid, false);
				if(org!=null){
					authName = org.getCaption();
				}
			}
		}else{
			// Any other auth type throws, so both loginfo and logerr fail for it as well.
			throw new RuntimeException4I18N("com.mellavex.eacl.action.actionpermission.illegaltype", "不合法的授权者类型{0}", new Object[]{authtype});
		}
		map.put("resName", authName);
		return map;
	}
	private void loginfo(HttpServletRequest req,long curtime,PmHost host,AuditComparPm comparPm){

		Map<String, Object> map = pmHost2log(host);
		long end=System.currentTimeMillis();
		String pmhostCaption = (String)map.get("caption");
		Collection<String> addPms = comparPm.getAddPms(true);
		Collection<String> removePms = comparPm.getRemovePms(true);
		String caption = "";
		String detail = "";
		// In audit mode the entry reads as a submitted application; otherwise the host caption
		// itself is the description. Either way the detail lists additions, removals and the
		// elapsed milliseconds (end minus curtime).
		if(powers.isOpenPmAudit()){
			caption=I18N.getString("com.mellavex.eacl.action.actionpermission.submitauditpermissioncaption", "提交审核权限申请成功。申请内容如下：\r\n{0}。", I18N.getDefaultLocale(), new Object[]{pmhostCaption});
			detail =I18N.getString("com.mellavex.eacl.action.actionpermission.submitauditpermissiondetail", "提交审核权限申请成功，申请详细内容如下：\r\n{0}。\r\n新增权限如下:{1};\r\n删除权限如下:{2}。\r\n花费时间为：{3}毫秒。", I18N.getDefaultLocale(), new Object[]{pmhostCaption,JsonUtils.toJSONString(addPms),JsonUtils.toJSONString(removePms),end-curtime});
		}else{
			caption=pmhostCaption;
			detail =I18N.getString("com.mellavex.eacl.action.actionpermission.savepermissiondetail", "{0}。\r\n新增权限如下:{1};\r\n删除权限如下:{2}。\r\n花费时间为：{3}毫秒。", I18N.getDefaultLocale(), new Object[]{pmhostCaption,JsonUtils.toJSONString(addPms),JsonUtils.toJSONString(removePms),end-curtime});
		}

		// These values are read back using the keys set in pmHost2log, so both places must use the
		// same key names.
		Operation op = (Operation)map.get("oper");
		String id = (String)map.get("resid");
		String name = (String)map.get("resName");

		//记录日志
		logService.create().rid(id).rname(name)
		.start(curtime).desc(caption).op(op)
		.detail(detail).info().end(end).add();

	}

	private void logerr(HttpServletRequest req, long curtime, PmHost host, Exception e) {

		Map<String, Object> map = pmHost2log(host);
		Operation op = (Operation)map.get("oper");
		String id = (String)map.get("resid");
		String name = (String)map.get("resName");
		String caption = (String)map.get("caption");

		// The failure caption wraps the host caption from pmHost2log in audit or save wording,
		// matching the mode loginfo uses.
		if(powers.isOpenPmAudit()){
			caption =I18N.getString("com.mellavex.eacl.action.actionpermission.submitauditpermissioncaptionfail", "提交审核权限申请失败。失败申请内容如下：\r\n{0}。", I18N.getDefaultLocale(), new Object[]{caption});
		}else{
			caption =I18N.getString("com.mellavex.eacl.action.actionpermission.savepermissioncaptionfail", "保存权限失败。失败内容如下：\r\n{0}。", I18N.getDefaultLocale(), new Object[]{caption});
		}


		// The error entry carries the exception along with the host's resource id and name.
		logService.create().error().desc(caption).start(curtime).op(op).rid(id).rname(name).exception(e).end(System.currentTimeMillis()).add();

	}

	/**
	 *
	 *  Description:获取父资源id集合<br>
	 */
	private String doGetParentRids(HttpServletRequest req) {
		String rid = req.getParameter("rid");
		ResourceId resource = tree.getResource(rid);
		// An unknown id returns an empty string rather than an empty JSON array.
		if (resource == null) {
			return "";
		}
		JSONArray arr = new JSONArray();
		// Ids are listed nearest parent first, up to the top of the tree.
		while((resource=resource.getParentNode())!=null){
			arr.put(resource.getId());
		}
		return arr.toString();
	}

	/**
	 * 根据资源id获取资源名称
	 *
	 *  <br>
	 */
	private String doGetResCaption(HttpServletRequest req) {
		String resId = req.getParameter("rid");
		SecurityFunc.checkXSSParam(resId);
		String[] rid = resId.split(",");
		JSONArray arr = new JSONArray();
		// Returns one caption per id in request order; unknown ids give "" so positions still
		// match the input.
		for(int i = 0;i<rid.length;i++){
			ResourceId resource = tree.getResource(rid[i]);
			arr.put(resource == null ? "":resource.getCaption());
		}
		return arr.toString();
	}
}
