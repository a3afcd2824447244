/*
 * Serves the role-management screen: it renders the page, then jsexecute reads the "action"
 * parameter and sends it to a browse, move, save/delete, unlink, default-record, tree-search,
 * export or import handler. Handlers that change roles first check the login's rights with
 * checkRoleOper or checkRoleAdd. They then take the cluster lock on "EACL$16$rolemgr" under the
 * user's id, change data through RoleService, and release the lock in a finally block. Most of
 * them then call synClusterCache, and some clear the permission cache. Results go back as JSON or
 * plain text through the ClientResult writer or the response, and outcomes are written through
 * LogService. The tree search keeps a mutable list of role ids as a path, which searchRole and
 * continueFindRole push and pop while walking the tree.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.exp.RoleServerExpEvaluateHelper;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.eacl.log.EaclRoleModuleOperationRegistory;
import com.mellavex.eacl.org.BaseConfig;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleConfig;
import com.mellavex.eacl.role.RoleRelation;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.eacl.util.RoleUtil;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecluster.api.message.ClusterMessage;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.eweb.upload.HttpServletRequestEx;
import com.mellavex.eweb.upload.UploadChecker;
import com.mellavex.exception.Exception4I18N;
import com.mellavex.exception.PermissionDenyException;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.util.tmpfile.DefaultTempFileFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 角色管理服务访问
 */
@Controller
@RequestMapping(value = "/eacl/rolemgr")
@ResourcePath("EACL$16$rolemgr")
public class ActionRoleMgr extends Action_Js {
	/**
	 * Receives icon-expression and export/import failures that are not sent through the operation
	 * log.
	 */
	private static final Logger SLF4J = LoggerFactory
			.getLogger(ActionRoleMgr.class);
	/**
	 * Used here only to read the root organisation's upper id for the page attributes.
	 */
	@Autowired
	private UserOrgServiceFactory userorgService;
	@Autowired
	private RoleService roleservice;
	/**
	 * Supplies the third-party role store flag, which blocks import and skips cluster sync, and
	 * the relation flag passed to the page.
	 */
	@Autowired
	private RoleConfig roleConfig;
	/**
	 * Supplies the role icon expression that role2Json evaluates for each role.
	 */
	@Autowired
	private BaseConfig baseconfig;
	/**
	 * 注入操作日志的接口
	 */
	@Autowired(required = false)
	private LogService logService;
	/**
	 * Permission service: its cache is cleared after relations or roles change, and it writes the
	 * permission export file.
	 */
	@Autowired
	private PmService pmservice;
	/**
	 * Provides the resource lock manager, the edit check run before import, and resource sync
	 * between nodes.
	 */
	@Autowired
	private Cluster cluster;

	public ActionRoleMgr() {
		super();

	}

	/**
	 * Reads the login from the web context without the request; some handlers instead use
	 * WebUtils.getLogin(req).
	 */
	private Login getLogin() {
		return WebUtils.getLogin();
	}

	/**
	 * Forward used for the resource path; it passes only the admin flag, fewer attributes than the
	 * empty-action branch of jsexecute.
	 */
	@Override
	protected String resoureForward(String oper, String resourceid,
			Map<String, Object> parameters, HttpServletRequest req,
			HttpServletResponse res) {
		Login login = getLogin();
		// 向客户端传递登录用户是否是admin
		req.setAttribute("isAdmin", login.isAdmin());
		return "/eacl/rolemgr/rolemgr";
	}

	/**
	 * Matches the "action" parameter without regard to case. An absent or empty action renders the
	 * page with the admin flag, root org id and the third-party and relation flags. An unknown
	 * action writes nothing. After any handled action it returns null, and the output is whatever
	 * the handler wrote.
	 */
	@Override
	protected String jsexecute(HttpServletRequest req,
			HttpServletResponse res, ClientResult result) throws Exception {
		String action = req.getParameter("action");
		if (StrFunc.isNull(action)) {
			Login login = WebUtils.getLogin(req);
			// 向客户端传递用户是否是admin
			req.setAttribute("isAdmin", login.isAdmin());
			boolean enableThirdRole = roleConfig.isEnableThirdRole();
			boolean enableRelation = roleConfig.isEnableRelation();
			// 获取根机构节点的id
			String rootUpid = userorgService.getOrgService().getEntityInfo().getRootUpid();
			req.setAttribute("rootupid", rootUpid);
			req.setAttribute("isthirdds", enableThirdRole);
			req.setAttribute("enableRelation", enableRelation);
			return "/eacl/rolemgr/rolemgr";
		}
		// Action strings must match these literals apart from case, including the spelling
		// "delterelation".
		if ("browseRole".equalsIgnoreCase(action))
			doBrowse(req, result);
		else if ("moverole".equalsIgnoreCase(action))
			doMoveRole(req, result);
		else if ("saverole".equalsIgnoreCase(action))
			doSaveRole(req, result);
		else if ("delterelation".equalsIgnoreCase(action))
			doDeleteRelation(req);
		else if ("getdefault".equalsIgnoreCase(action))
			doGetDefault(req, result);
		else if ("locaterole".equalsIgnoreCase(action)) {
			locateRole(req, result);
		} else if ("doexport".equalsIgnoreCase(action)) {
			doExportRole(req, res);
		} else if ("doimport".equalsIgnoreCase(action)) {
			doImportRole(req, res);
		}
		return null;
	}

	/**
	 * 浏览入口 通过父角色id浏览该角色的子角色 type表示角色要显示的类型：showowner 为true表示显示当前登录用户拥有的角色(新增) showauth
	 * 为true表示显示当前登录用户拥有授权权限的角色
	 * 
	 * @param req
	 * @param result
	 * @throws Exception
	 */
	private void doBrowse(HttpServletRequest req, ClientResult result)
			throws Exception {
		// Admins get state 3 on every node, so the login is read once before the loop.
		Login login = getLogin();
		boolean isadmin = login.isAdmin();
		String roleid = req.getParameter("parentrole");
		// 检查http参数，防止xss
		SecurityFunc.checkXSSParam(roleid);
		boolean showowner = StrFunc.parseBoolean(
				req.getParameter("showowner"), false);
		boolean showauth = StrFunc.parseBoolean(req.getParameter("showauth"),
				false);
		// An empty id or "--" means the tree root, and checkList applies its authorize/edit test
		// only at this level.
		boolean isroot = StrFunc.isNull(roleid)
				|| roleid.equalsIgnoreCase("--");
		// Lists the direct children of the given parent; the cast relies on the service returning
		// a List.
		List<Role> roles = (List<Role>) roleservice.getRoleChildren(roleid, false);
		int length = roles.size();
		JSONArray jsonarr = new JSONArray();
		for (int i = 0; i < length; i++) {
			Role role = roles.get(i);
			// 节点的状态
			int state = checkList(role, showowner, showauth, isroot, login);
			// -2表示当前登录用户不能看到此节点
			if (state != -2) {
				// Non-admins keep checkList's value, which is -1 below the root when neither
				// filter is set.
				JSONObject json = role2Json(role);
				if (isadmin)
					json.put("state", 3);// admin默认拥有全部权限
				else
					json.put("state", state);

				// 判断当前节点是否存在子节点
				json.put("haschild", roleservice.getRoleChildren(role.getId(),
						false).size() > 0);
				// Only nodes that checkList did not mark with -2 reach the array, so hidden roles
				// leave no trace in the response.
				jsonarr.put(json);
			}

		}
		// Writes the whole array, for example [{"id":"R1",...,"state":3,"haschild":true}], as the
		// response body.
		result.getWriter().write(jsonarr.toString());
	}

	/**
	 * Returns -2 to hide a role, otherwise a state code. The owner filter wins over the authorize
	 * filter. With no filter at the root, the code is 3 when both authorize and edit pass, 1 for
	 * authorize only, 2 for edit only, and 0 when only "owner" passes. It is -1 where no test
	 * applies. Example: a root role the login can authorize but not edit gives 1.
	 */
	private int checkList(Role role, boolean showowner, boolean showauth,
			boolean isroot, Login login) {
		int state = -1;
		// 需要显示当前登录用户拥有的角色
		if (showowner) {
			// In owner mode, at any depth only roles whose owner id equals the login id stay, and
			// each gets state 3.
			if (!StrFunc.compareStr(login.getId(), role.getOwnerid()))
				return -2;
			state = 3;
		} else if (showauth) {// 需要显示当前用户拥有授权权限的角色
			// The authorize filter hides roles only at the root; deeper roles stay with state -1.
			if (isroot) {
				if (!checkRoleOper(login, role, ResourceOper.AUTHORIZE
						.getOperId(), false))
					return -2;
				state = 1;
			}
		} else if (isroot) {
			boolean canauth = checkRoleOper(login, role, ResourceOper.AUTHORIZE
					.getOperId(), false);
			boolean canedit = checkRoleOper(login, role, ResourceOper.EDIT
					.getOperId(), false);
			// checkRoleOper returns true at once for admins and for the role's owner, so for them
			// all three flags are true and the state is 3.
			boolean owner = checkRoleOper(login, role, "owner", false);
			if (!canauth && !canedit && !owner) {
				return -2; // 授权、修改和所有者权限都没有则不显示
			}
			// Worked case: canauth false and canedit true skips 3 and 1 and yields 2.
			state = (canauth && canedit) ? 3 : (canauth ? 1 : (canedit ? 2 : 0));
		}
		return state;
	}

	/**
	 * 移动角色
	 * 
	 * @param req
	 * @param result
	 */
	private void doMoveRole(HttpServletRequest req, ClientResult result) {
		// Ids are only XSS-checked here; existence is checked below.
		String roleid = req.getParameter("roleid");
		SecurityFunc.checkXSSParam(roleid);

		String srcRoleid = req.getParameter("srcroleid");
		SecurityFunc.checkXSSParam(srcRoleid);

		String destRoleid = req.getParameter("destroleid");
		// 检查http参数，防止xss
		SecurityFunc.checkXSSParam(destRoleid);
		// A missing dragged role throws a localized runtime exception before any lock is taken.
		Role role = roleservice.find(roleid);
		if (role == null) {
			ExceptionHandler
					.throwRuntimeException(
							"com.mellavex.eacl.action.actionrolemgr.dragrolenotnull",
							"要拖动的角色\"{0}\"不存在！",
							new Object[] { roleid });
		}
		// "--" as the destination means the root, which has no Role record, so only a real
		// destination must exist.
		if (!StrFunc.compareStr(destRoleid, "--")) {
			Role destrole = roleservice.find(destRoleid);
			if (destrole == null) {
				ExceptionHandler
						.throwRuntimeException(
								"com.mellavex.eacl.action.actionrolemgr.destrolenotnull",
								"要拖动的目的角色\"{0}\"不存在！",
								new Object[] { destRoleid });
			}
		}

		Login login = getLogin();
		// A null operation makes checkRoleOper test EDIT and throw when it is denied.
		checkRoleOper(login, role, null, true);
		// 获取锁管理器
		ResLockManager lockManager = cluster.getResLockManager();
		String lockdesc = I18N
				.getString(
						"com.mellavex.eacl.action.actionrolemgr.moverolelockpersonal",
						"移动角色给角色管理上锁");
		// Every role-changing handler in this class locks this same id under the login's id.
		String lockrid = "EACL$16$rolemgr";
		// 全局资源上锁
		lockManager.lock(lockrid, lockdesc, login.getId());
		try {
			// The new parent link is added before the old one is removed, so a failure between the
			// two leaves the role under both parents, not under none.
			roleservice.addRoleRelation(new RoleRelation(destRoleid, roleid));
			// Defaults to true when the parameter is absent; "false" keeps the old parent link
			// too, so the role ends up under both parents.
			boolean deleteRels = StrFunc.parseBoolean(req
					.getParameter("deleterels"), true);
			if (deleteRels) {
				roleservice.removeRelation(srcRoleid, roleid);
			}
			// 同步集群缓存
			synClusterCache();
		} finally {
			// 解锁资源
			lockManager.unlock(lockrid, login.getId());
		}
		// 更新pm缓存
		pmservice.removeCache();
	}

	/**
	 * 编辑接口：主用于角色的添加和修改保存 同时也处理了角色的删除 执行结果为：返回保存的json数据
	 * 
	 * @param req
	 * @param result
	 * @throws Exception
	 */
	private void doSaveRole(HttpServletRequest req, ClientResult result)
			throws Exception {
		// The "delete" operation is handled fully in deleteRoles. "add" and "edit" parse the role
		// from "data", take the lock to store it, then log and echo it back.
		String oper = req.getParameter("oper");
		// data的安全性检查
		String data = SecurityFunc.checkXSSParam(req, "data");
		// The lock manager and lock id are prepared before validation and used only in the add and
		// edit branches.
		ResLockManager lockManager = cluster.getResLockManager();
		String lockrid = "EACL$16$rolemgr";
		// The value already filtered by name is checked again as a plain string.
		SecurityFunc.checkXSSParam(data);
		// Both oper and data are required; either one empty throws a localized runtime exception.
		if (StrFunc.isNull(oper))
			ExceptionHandler.throwRuntimeException(
					"com.mellavex.eacl.action.actionrolemgr.operisnull",
					"角色增删改的操作不能为空！");

		if (StrFunc.isNull(data))
			ExceptionHandler.throwRuntimeException(
					"com.mellavex.eacl.action.actionrolemgr.dataisnull",
					"角色相关的数据不能为空！");

		Login login = getLogin();

		// For delete, data carries "deleterel", an array of {roleid, srcroleid}, and "deteleids",
		// a comma list. The body is empty, and logging happens inside deleteRoles.
		if (StrFunc.compareStr("delete", oper)) {
			deleteRoles(login, new JSONObject(data), req);
			// 同步集群缓存
			synClusterCache();
			result.getWriter().write("");
			return;
		}

		// These are declared outside the try so the catch can log with whatever was set before the
		// failure.
		Role role = null;
		// Defaults to the new-role operation; the edit branch replaces it.
		Operation logoper = EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_NEWROLE;
		String roleid = null;
		String roleName = null;
		// One start time is shared by the success and failure log entries of this request.
		long curtime = System.currentTimeMillis();
		String logtitle = null;
		String rid = null;
		try {
			if (StrFunc.compareStr("add", oper)) {
				JSONObject json = new JSONObject(data);
				// With a null role, parseRole builds a fresh Role and takes its id and owner from
				// the JSON.
				role = parseRole(null, json, req);
				roleid = role.getId();
				roleName = role.getName();
				rid = ResourceUtil.getResourceId("EACL",
						EaclResourceConst.RES_TYPE_ROLE.getType(), roleid);
				logtitle = I18N
						.getString(
								"com.mellavex.eacl.action.actionrolemgr.addrole",
								"添加角色“{0}”",
								I18N.getDefaultLocale(),
								new Object[] { roleid });
				// Rights are checked after parsing, so an illegal role code fails with its own
				// message before the add check.
				if (!checkRoleAdd(login)) {
					throw new PermissionDenyException(
							I18N
									.getString(
											"com.mellavex.eacl.action.actionrolemgr.permissiondenyadd",
											"您没有角色的(添加)权限"));
				}
				String deldesc = I18N
						.getString(
								"com.mellavex.eacl.action.actionrolemgr.addrolelockpersonal",
								"添加角色给角色管理上锁");
				// 全局资源上锁
				lockManager.lock(lockrid, deldesc, login.getId());
				try {
					// Only the store call runs inside the lock; the cluster sync follows after
					// unlocking.
					roleservice.add(role);
				} finally {
					// 解锁资源
					lockManager.unlock(lockrid, login.getId());
				}
				// 同步集群资源
				synClusterCache();
			} else if (StrFunc.compareStr("edit", oper)) {
				// From here on, failures and success are logged as an edit.
				logoper = EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_EDITROLE;
				JSONObject json = new JSONObject(data);
				// Rights are checked against the stored role and its stored owner, not against the
				// submitted JSON.
				role = roleservice.find(json.optString("id"));
				// 判断当前记录是否可编辑
				checkRoleOper(login, role, null, true);
				String oldOwnerid = role.getOwnerid();
				// Taken before parseRole replaces role, because the new object carries the
				// submitted owner.
				boolean canChangeOwner = login.isAdmin()
						|| StrFunc.compareStr(oldOwnerid, login.getId());
				// A new Role is built from the JSON. Unless the login is admin or the old owner,
				// the stored owner is then put back.
				role = parseRole(null, json, req);
				// 只有管理员或所有者可以变更角色的所有者
				if (!canChangeOwner) {
					role.setOwnerid(oldOwnerid);
				}
				roleid = role.getId();
				roleName = role.getName();
				rid = ResourceUtil.getResourceId("EACL",
						EaclResourceConst.RES_TYPE_ROLE.getType(), roleid);
				logtitle = I18N
						.getString(
								"com.mellavex.eacl.action.actionrolemgr.modirole",
								"修改角色“{0}”",
								I18N.getDefaultLocale(),
								new Object[] { roleid });
				String deldesc = I18N
						.getString(
								"com.mellavex.eacl.action.actionrolemgr.editrolelockpersonal",
								"编辑角色给角色管理上锁");
				// 全局资源上锁
				lockManager.lock(lockrid, deldesc, login.getId());
				try {
					roleservice.save(role);
				} finally {
					// 解锁资源
					lockManager.unlock(lockrid, login.getId());
				}
				// 同步集群资源
				synClusterCache();
			}
			// 记录日志
			loginfo(req, curtime, roleid, roleName, logoper, logtitle,
					logtitle, rid, roleName);
		} catch (PermissionDenyException e) {
			// Permission failures are rethrown with the add-permission message key, whatever the
			// branch.
			ExceptionHandler
					.rethrow(e,
							"com.mellavex.eacl.action.actionrolemgr.permissiondenyadd",
							"您没有角色的(添加)权限");
		} catch (Exception e) {
			// Failures are logged only once roleid is known. For example, malformed JSON fails
			// before that and is only rethrown.
			if (!StrFunc.isNull(roleid)) {
				// 记录异常信息
				String logMsg = I18N.getString(
						"com.mellavex.eacl.action.actionrolemgr.fail", "{0}失败",
						I18N.getDefaultLocale(), new Object[] { logtitle });
				logerr(req, curtime, roleid, roleName, logoper, logMsg, e);
			}
			ExceptionHandler.rethrowRuntimeException(e);
		}
		// Echoes the parsed role as stored, with the default state, icon and a fresh haschild
		// flag.
		JSONObject rjson = role2Json(role);
		if (role != null) {
			rjson.put("haschild", roleservice.getRoleChildren(role.getId(),
					false).size() > 0);
		}
		result.getWriter().write(rjson.toString());
	}

	/**
	 * Admins and the role's owner pass at once. Otherwise it builds the role's resource id from
	 * "EACL", the role type and the role id, and asks the login's PmChecker. A null or empty oper
	 * means EDIT. When throwException is set a denial throws; otherwise the boolean is returned.
	 */
	private boolean checkRoleOper(Login login, Role role, String oper,
			boolean throwException) {
		if (login.isAdmin() || StrFunc.compareStr(role.getOwnerid(), login.getId()))
			return true;

		// 校验角色资源上的操作权限
		String rsid = ResourceUtil.getResourceId("EACL",
				EaclResourceConst.RES_TYPE_ROLE.getType(), role.getId());
		ResourceId resource = ResourceUtil.getResource(rsid);
		PmChecker pmcheck = login.getPmChecker();
		if (StrFunc.isNull(oper))
			oper = ResourceOper.EDIT.getOperId();
		boolean check = pmcheck.check(resource, oper);
		if (!check && throwException)
			ExceptionHandler.throwRuntimeException(
					"com.mellavex.eacl.action.aclactionrolemgr.permissiondenyrole",
					"您没有角色{0}的({1})权限",
					new Object[] { role.getId(), oper });

		return check;
	}

	/**
	 * 检查是否允许添加角色
	 * 
	 * @param login
	 * @return
	 */
	private boolean checkRoleAdd(Login login) {
		// Admins pass; others need the "createrole" operation on the role manager resource itself,
		// not on any single role.
		if (login.isAdmin())
			return true;

		ResourceId resource = ResourceUtil.getResource("EACL$16$rolemgr");

		PmChecker pmcheck = login.getPmChecker();

		return pmcheck.check(resource, "createrole");
	}

	/**
	 * With role null, a new Role is made. A non-empty id must use only characters of [\d\w_.],
	 * meaning ASCII letters, digits, underscore or dot, and a rejected id is rethrown with the
	 * code message. getString throws JSONException when "ownerid" is absent; an empty owner
	 * becomes the login's id. Name, desc and matchexp fall back to "" through optString, and
	 * forbidden is false unless its text parses as true.
	 */
	private Role parseRole(Role role, JSONObject json, HttpServletRequest req) {
		if (role == null) {
			role = new Role();
			String roleid = json.optString("id");
			if (!StrFunc.isNull(roleid)) {
				try {
					// 角色代码只能由字母、数字、下划线、点构成
					SecurityFunc.checkParam(null, roleid, Pattern
									.compile("[\\d\\w_.]+"));
				} catch (IllegalArgumentException e) {
					ExceptionHandler
							.rethrowRuntimeException(
									e,
									"com.mellavex.eacl.action.actionrolemgr.rolecodeillegal",
									"角色代码输入不合法，只能由字母、数字、下划线、点构成！");
				}
				role.setId(roleid);
			}
			String ownerid = json.getString("ownerid");
			Login login = getLogin();
			ownerid = StrFunc.isNull(ownerid) ? login.getId() : ownerid;
			role.setOwnerid(ownerid);
		}

		role.setName(json.optString("name"));
		role.setDesc(json.optString("desc"));
		role.setForbidden(StrFunc.parseBoolean(json.optString("forbidden"),
				false));
		role.setMatchExp(json.optString("matchexp"));

		return role;
	}

	/**
	 * 删除角色
	 * 
	 * @param login
	 * @param json
	 * @param req
	 * @throws Exception
	 */
	private void deleteRoles(Login login, JSONObject json, HttpServletRequest req)
			throws Exception {
		// Runs in two passes: first it unlinks each listed relation, then it removes each listed
		// role. Each step takes the lock, clears the permission cache and is logged. A failure
		// logs and rethrows, which stops the loop, and steps already done stay done.
		long curtime = System.currentTimeMillis();
		// optString gives "" when the key is absent, and new JSONArray("") throws, so "deleterel"
		// must be present.
		String deleterel=json.optString("deleterel");
		JSONArray jsonarr=new JSONArray(deleterel);
		ResLockManager lockManager = cluster.getResLockManager();
		String lockrid = "EACL$16$rolemgr";
		String deldesc = I18N
		.getString(
				"com.mellavex.eacl.action.actionrolemgr.delrolerelationlockpersonal",
				"删除关联关系给角色管理上锁");
		for(int i=0;i<jsonarr.length();i++){
			JSONObject rel=jsonarr.getJSONObject(i);
			String roleid=rel.optString("roleid");
			String srcRoleid=rel.optString("srcroleid");
			// 不允许删除管理员和所有用户角色
			if (StrFunc.compareStr(srcRoleid,"--")
					&& (StrFunc.compareStr(roleid, "ADMIN") || StrFunc
							.compareStr(roleid, "ALLUSER"))) {
				throw new Exception4I18N(
						"com.mellavex.eacl.action.actionrolemgr.cantdelete",
						"管理员和所有用户角色不能删除!");
			}
			
			String rid = ResourceUtil.getResourceId("EACL",
					EaclResourceConst.RES_TYPE_ROLE.getType(), roleid);
			try {
				Role role = roleservice.find(roleid);
				// A missing role throws inside the try, so it gets an error log entry before
				// rethrowing.
				if(role == null){
					ExceptionHandler.throwRuntimeException(
							"com.mellavex.eacl.action.actionrolemgr.deleteroleidisnotexist", "删除的角色id【{0}】不存在，角色可能已被删除!",
							new Object[] { roleid });
				}
				// 判断当前记录是否可编辑
				checkRoleOper(login, role, null, true);
				
				
				// 全局资源上锁
				lockManager.lock(lockrid, deldesc, login.getId());
				try {
					// The cache is cleared while the lock is still held.
					roleservice.removeRelation(srcRoleid, roleid);
					// 更新pm缓存
					pmservice.removeCache();
				} finally {
					// 解锁资源
					lockManager.unlock(lockrid, login.getId());
				}
				// 记录日志
				String logMsg = I18N.getString(
						"com.mellavex.eacl.action.actionrolemgr.deleterolerelation",
						"删除角色“{0}”与{1}”的引用关系", I18N.getDefaultLocale(),
						new Object[] { roleid,srcRoleid});
				loginfo(req, curtime, roleid, null,
						EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_DELROLE,
						logMsg, logMsg, rid, role.getName());
			} catch (Exception e) {
				// 记录异常信息
				String errMsg = I18N.getString(
						"com.mellavex.eacl.action.actionrolemgr.deleterolerelationfail",
						"删除角色“{0}”与{1}”的引用关系失败", I18N.getDefaultLocale(), new Object[] {
								roleid, srcRoleid});
				logerr(req, curtime, roleid, null,
						EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_DELROLE,
						errMsg, e);
				ExceptionHandler.rethrowRuntimeException(e);
			}
		}
		// Read under the key "deteleids". An absent key gives "", and "".split(",") yields one
		// empty string, which the isNull test skips. "R1,,R2" likewise skips the empty middle.
		String deleteid=json.optString("deteleids");
		String[] deleteids = deleteid.split(",");
		// Kept outside the try so the catch can log the role name.
		String roleName = null;
		for (int i = 0; i < deleteids.length; i++) {
			String deltid = deleteids[i];
			try {
				if(!StrFunc.isNull(deltid)){
					Role role = roleservice.find(deltid);
					String rid = ResourceUtil.getResourceId("EACL",
							EaclResourceConst.RES_TYPE_ROLE.getType(), deltid);
					roleservice.getRoleChildren(role.getId(), false);
					roleName = role == null ? null : role.getName();
					// 判断当前记录是否可编辑
					checkRoleOper(login, role, null, true);
					// 全局资源上锁
					lockManager.lock(lockrid, deldesc, login.getId());
					try {
						roleservice.remove(role.getId());
						// 更新pm缓存
						pmservice.removeCache();
					} finally {
						// 解锁资源
						lockManager.unlock(lockrid, login.getId());
					}
					// 记录日志
					String logMsg = I18N.getString(
							"com.mellavex.eacl.action.actionrolemgr.deleterole",
							"删除角色“{0}”", I18N.getDefaultLocale(),
							new Object[] { deltid });
					// The log entry carries the removed id, the name read before removal, and the
					// resource id built earlier.
					loginfo(req, curtime, deltid, roleName,
							EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_DELROLE,
							logMsg, logMsg, rid, roleName);
					
				}
			} catch (Exception e) {
				// 记录异常信息
				String errMsg = I18N.getString(
						"com.mellavex.eacl.action.actionrolemgr.deleterolefail",
						"删除角色“{0}”失败", I18N.getDefaultLocale(),
						new Object[] { deltid});
				logerr(req, curtime, deltid, roleName,
						EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_DELROLE,
						errMsg, e);
				ExceptionHandler.rethrowRuntimeException(e);
			}
		}
		
	}

	/**
	 * 删除一个引用关系
	 * 
	 * @param req
	 */
	private void doDeleteRelation(HttpServletRequest req) {
		// Unlike deleteRoles, the permission cache clear and the cluster sync both run inside the
		// lock. No response body is written.
		String roleid = req.getParameter("roleid");
		String srcroleid = req.getParameter("srcroleid");
		// 判断当前记录是否可编辑
		Role role = roleservice.find(roleid);
		Login login = WebUtils.getLogin(req);
		checkRoleOper(login, role, null, true);
		ResLockManager lockManager = cluster.getResLockManager();
		String lockrid = "EACL$16$rolemgr";
		String deldesc = I18N
				.getString(
						"com.mellavex.eacl.action.actionrolemgr.delrolerelationlockpersonal",
						"删除关联关系给角色管理上锁");
		// 全局资源上锁
		lockManager.lock(lockrid, deldesc, login.getId());
		try {
			roleservice.removeRelation(srcroleid, roleid);
			// 更新pm缓存
			pmservice.removeCache();
			// 同步集群资源
			synClusterCache();
		} finally {
			// 解锁资源
			lockManager.unlock(lockrid, login.getId());
		}
	}

	/**
	 * 获取默认的角色json格式的记录
	 * 
	 * @param req
	 * @param result
	 */
	private void doGetDefault(HttpServletRequest req, ClientResult result) {
		// A given id returns the stored role with its own stat. A blank id returns an unsaved
		// template named "新角色", owned by the login, with stat 3.
		String roleid = req.getParameter("roleid");
		// 过滤传入的角色id
		roleid=SecurityFunc.filter(roleid);
		Role role = null;

		if (!StrFunc.isNull(roleid)) {
			role = roleservice.find(roleid);
		} else {
			role = new Role();
			role.setName(I18N.getString(
					"com.mellavex.eacl.action.actionrolemgr.newrole", "新角色"));
			// The id is set to the blank value just tested, so the client receives a blank id for
			// a new role.
			role.setId(roleid);
			Login login = WebUtils.getLogin(req);
			
			role.setOwnerid(login.getId());
			role.setStat(3);
		}
		JSONObject json = role2Json(role);
		// Overrides role2Json's default state 2 with the role's stat.
		json.put("state", role.getStat());
		json.put("haschild", false);
		result.getWriter().write(json.toString());
	}

	/**
	 * 从角色对象转成json格式
	 * 
	 */
	private JSONObject role2Json(Role role) throws JSONException {
		// Returns a fixed set of fields. "state" defaults to 2 and callers overwrite it;
		// "_roleicon_" is evaluated from the configured expression for each role.
		JSONObject json = new JSONObject();
		json.put("id", role.getId());
		json.put("name", role.getName());
		json.put("desc", role.getDesc());
		json.put("ownerid", role.getOwnerid());
		json.put("matchexp", role.getMatchExp());
		json.put("canmodify", role.isModify());
		json.put("forbidden", role.isForbidden());
		// 默认的节点状态
		json.put("state", 2);
		// 计算出图标并传给前台
		json.put("_roleicon_",
				evalRole(new Expression(baseconfig.getRoleIcon()), role));
		return json;
	}

	/**
	 * 用表达式计算角色表征串
	 */
	private String evalRole(Expression exp, Role role) {
		// An empty expression gives "". Otherwise the expression is compiled and evaluated against
		// the role. Any exception is logged and gives "", so one bad icon formula does not fail
		// the listing.
		if (exp == null || StrFunc.isNull(exp.toString()))
			return "";
		try {
			exp.compile(new ServerExpCompilerHelper());
			return exp.evaluateString(new RoleServerExpEvaluateHelper(role,
					null));
		} catch (Exception e) {
			String errMsg = I18N.getString(
					"com.mellavex.eacl.action.actionrolemgr.calculationwrong",
					"公式\"{0}\"计算出错", I18N.getDefaultLocale(),
					new Object[] { exp.toString() });
			SLF4J.error(errMsg, e);
			return "";
		}
	}

	/**
	 * 根据角色id定位角色树
	 * 
	 * @param req
	 * @param result
	 */
	private void locateRole(HttpServletRequest req, ClientResult result) {
		// Empty text or "*" writes an empty body and skips the search.
		String text = req.getParameter("text");
		if (StrFunc.isNull(text) || text.equals("*")) {
			result.getWriter().write("");
			return;
		}
		// Turns the wildcard text into a regex, which machRole applies with find() on id and name.
		Pattern pattern = StrFunc.wildcard2RegexPattern(text);
		String parent = SecurityFunc.filter(req.getParameter("start"));
		// The comma list of ids in "start" is the path to resume from; absent, the search starts
		// at the root "--".
		String[] starts = StrFunc.isNull(parent) ? new String[] { "--" } : parent.split(",");
		// 登录用户和角色管理器，联合查询角色
		Login login = WebUtils.getLogin(req);
		boolean showowner = StrFunc.parseBoolean(
				req.getParameter("showowner"), false);
		boolean showauth = StrFunc.parseBoolean(req.getParameter("showauth"),
				false);
		// 可以结合搜索到的父角色来定位树
		List<String> parents = ArrayFunc.array2list(starts, null);
		// 递归的查找角色
		searchRole(parents, pattern, roleservice, showowner, showauth, login);
		// Drops the root sentinel. For example, a resulting path ["--","A","A2"] is written as
		// "A,A2", and an empty list is written as "".
		if (parents.size() > 0 && StrFunc.compareStr("--", parents.get(0)))
			parents.remove(0);
		
		result.getWriter().write(parents.isEmpty() ? "" : ArrayFunc.list2Str(parents, ","));
	}
	/**
	 * 检查角色的代码或名称是否匹配
	 * @param role 要匹配的角色
	 * @param pattern 匹配的正则表达式模式
	 * @return 代码或名称有一个满足返回true，否则为false
	 */
	private boolean machRole(Role role,Pattern pattern){
		// A null pattern matches nothing. find() accepts a hit anywhere in the text, and a null id
		// or name is tested as "".
		if(pattern == null)
			return false;
		
		String id = role.getId();
		Matcher matcher = pattern.matcher(id == null ? "" : id);
		if(matcher.find())
			return true;
		
		String name = role.getName();
		matcher = pattern.matcher(name == null ? "" : name);
		if(matcher.find())
			return true;
			
		return false;
	}

	/**
	 * 从parents列表最后的角色开始查找匹配的角色，找到后将其路径留在parents中
	 * @param parents 父节点列表
	 * @param pattern 匹配串
	 * @param rolemgr 角色管理器
	 * @param showowner 是否只显示登录用户拥有的角色
	 * @param showauth 是否显示登录用户拥有授权权限的角色
	 * @param login 当前登录用户
	 */
	public void searchRole(List<String> parents, Pattern pattern, RoleService rolemgr,
			boolean showowner, boolean showauth, Login login) {
		// Runs up to three stages and stops when a stage returns false, which means a match or a
		// descent ended the search. Stage one scans the children of the last id. Stage two pops
		// that id and scans its later siblings. Stage three pops again and scans the next level up
		// with findup on, which keeps climbing. Example: with ["--","A"], where A has children A1
		// (no match, no children) and A2 (match), stage one leaves ["--","A","A2"].
		if (parents == null || parents.isEmpty())
			return;
		
		boolean moveparent = true;
		//找到当前节点的同级或上级，然后判断这个角色是否匹配
		moveparent = continueFindRole(parents, pattern, rolemgr, showowner,
				showauth, login, null, false);

		if (!moveparent)
			return;
		if (parents.isEmpty())
			return;

		//获取选中的最后一个角色节点，找到它的同级或者上级
		String checkroleid = parents.remove(parents.size() - 1);
		moveparent = continueFindRole(parents, pattern, rolemgr, showowner,
				showauth, login, checkroleid, false);
		
		if (!moveparent)
			return;
		if (parents.isEmpty())
			return;
		checkroleid = parents.remove(parents.size() - 1);
		moveparent = continueFindRole(parents, pattern, rolemgr, showowner,
				showauth, login, checkroleid, true);
		if (!moveparent)
			return;
	}

	/**
	 * 找到角色的同级或上级是否匹配字符串
	 * @param parents 父节点列表串
	 * @param pattern  匹配串
	 * @param rolemgr role管理器
	 * @param showowner 是否只显示登录用户拥有的角色
	 * @param showauth 是否显示登录用户拥有授权权限的角色
	 * @param login 登录用户
	 * @param compareRoleId 如果不为空，则从此角色之后的同级角色开始比较
	 * @param findup 是否查找上级
	 * @return 找到匹配的角色时返回false
	 */
	private boolean continueFindRole(List<String> parents, Pattern pattern,
			RoleService rolemgr, boolean showowner, boolean showauth,
			Login login, String compareRoleId, boolean findup) {

		// Scans the visible children of the last id in parents. It returns false after a match,
		// which is appended, or after descending into a child that has children. It returns true
		// when this level holds nothing, including when the list is empty.
		if (parents.isEmpty())
			return false;
		String roleid = parents.get(parents.size() - 1);
		// 为空时直接从第一个子角色开始比较
		boolean findsame = StrFunc.isNull(compareRoleId) ? true : false;
		//获取指定角色的子角色
		List<Role> ups = listRoles(rolemgr, roleid, login, showowner, showauth);
		if (ups == null || ups.isEmpty())
			return true;

		for (int i = 0; i < ups.size(); i++) {
			Role role = ups.get(i);
			// listRoles hides by authorize only at the root, so this test is what hides roles
			// deeper down when showauth is set.
			if (showowner && !StrFunc.compareStr(login.getId(), role.getOwnerid()))
				continue;
			if (showauth
					&& !checkRoleOper(login, role,
							ResourceOper.AUTHORIZE.getOperId(), false))
				continue;
			if (!findsame) {
				//判断当前角色是否是要比较的角色
				findsame = StrFunc.compareStr(compareRoleId, role.getId());
				// When the compared role is the last sibling and findup is set, the parent is
				// popped and the scan continues among the parent's later siblings.
				if(i == ups.size() - 1 && findup && !parents.isEmpty())
					continueFindRole(parents, pattern, rolemgr, showowner, showauth, login, parents.remove(parents.size() - 1), true);

			} else {
				//判断当前角色是否匹配
				if (machRole(role,pattern)) {
					// 说明匹配，就定位到模糊查询的最后一个节点
					parents.add(role.getId());
					return false;
				}
				//判断当前角色的子角色是否不为空
				List<Role> child = listRoles(rolemgr, role.getId(), login, showowner, showauth);
				// The search goes depth-first into the first non-matching child that has visible
				// children, and returns false after the nested search.
				if (!child.isEmpty()) {
					//说明不为空，添加此父节点，开始递归操作
					parents.add(role.getId());
					searchRole(parents, pattern, rolemgr, showowner, showauth, login);
					return false;
				}
				// After the last sibling with no match and no children, the same upward step is
				// taken as in the skip branch.
				if(i == ups.size() - 1 && findup && !parents.isEmpty()){
					continueFindRole(parents, pattern, rolemgr, showowner, showauth, login, parents.remove(parents.size() - 1), true);
				}
			}
		}
		// True tells searchRole to move to the next stage.
		return true;
	}

	/**
	 * 获得某个角色id的节点下所有的子节点
	 * 
	 * @param rolemgr
	 *            角色管理器
	 * @param roleid
	 *            角色id
	 * @param login
	 *            当前用户
	 * @param showowner
	 *            true 显示拥有用户
	 * @param showauth
	 *            true 显示有授权
	 * @return
	 */
	private List<Role> listRoles(RoleService rolemgr, String roleid, Login login,
			boolean showowner, boolean showauth) {
		// Filters in place the list returned by the service, dropping roles that checkList marks
		// with -2. The i-- keeps the index on the element that slid into the removed slot.
		List<Role> roles = null;
		// A null, empty or "--" id all mean the root, both for the query and for checkList's root
		// rules.
		boolean isroot = StrFunc.isNull(roleid) || roleid.equalsIgnoreCase("--");
		roles = (List<Role>) rolemgr.getRoleChildren(isroot ? "--" : roleid, 
				false);	
		for (int i = 0; i < roles.size(); i++) {
			Role role = roles.get(i);
			int check = checkList(role, showowner, showauth, isroot, login);
			if (check == -2) {
				roles.remove(i);
				i--;
			}
		}
		return roles;
	}

	/**
	 * 导出选定的角色和权限。
	 * 
	 * @param req
	 * @param res
	 */
	private void doExportRole(HttpServletRequest req, HttpServletResponse res) {
		// An empty "roleids" gives null, which the caption treats as all roles. Role files and the
		// permission file are written to a temp dir and added to a temp zip, and the zip is then
		// streamed to the response. An inner failure is logged and answered with an alert script.
		// The outer catch covers failure to create the temp file and puts the exception on the
		// request.
		long curtime = System.currentTimeMillis();
		String roleids = req.getParameter("roleids");
		List<String> roles = StrFunc.isNull(roleids) ? null : ArrayFunc
				.array2list(roleids.split(","), null);

		try {
			File file = DefaultTempFileFactory.getInstance().createTempFile(
					"role.zip");
			OutputStream out = new FileOutputStream(file);
			try {
				// Each export file is deleted as soon as it has been copied into the zip, and the
				// temp dir is removed after that.
				ZipOutputStream zipout = new ZipOutputStream(out);
				try {
					// 生成临时路径
					File dir = FileFunc.createTempFileObj(null, "export", true,
							true);
					try {
						// 导出角色
						File[] files = roleservice.exportRole(roles, dir);
						if (files != null) {
							for (File f : files) {
								putFile2Zip(f, zipout);
							}
						}
						// 导出角色的权限
						File pmfile = pmservice.exportPm(roles, dir);
						putFile2Zip(pmfile, zipout);
					} finally {
						// 删除临时路径
						FileFunc.removeDir(dir);
					}
				} finally {
					// Closing writes the zip's central directory, so this must happen before the
					// file is copied to the response.
					zipout.close();
				}

				String caption;
				if (roles == null) {
					caption = I18N
							.getString(
									"com.mellavex.eacl.action.actionrolemgr.exportrole",
									"导出所有角色", I18N.getDefaultLocale(), null);
				} else {
					caption = I18N
							.getString(
									"com.mellavex.eacl.action.actionrolemgr.exportcheckrole",
									"导出勾选的角色:{0}",
									I18N.getDefaultLocale(),
									new Object[] { roleids });
				}
				logExportInfo(req, curtime,
						EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_EXPROLE,
						caption, caption);
				// Download headers are set only after the zip is complete, so earlier failures can
				// still answer with a script.
				doGetExportHeader(res, "role");
				StmFunc.stmCopyFrom(file.getAbsolutePath(), res
						.getOutputStream());
			} catch (Exception ex) {
				String caption = I18N.getString(
						"com.mellavex.eacl.action.actionrolemgr.failexportrole",
						"导出角色失败", I18N.getDefaultLocale(), null);
				logExportErr(req, curtime,
						EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_EXPROLE,
						caption, ex);
				try {
					SLF4J.error(caption, ex);
					// The exception text is escaped as a JavaScript string and wrapped in
					// alert(...).
					WebUtils.outJavascript(res.getWriter(), getAlertScriptMsg(StrFunc.formatJsStr(StrFunc
							.exception2str(ex))));
				} catch (Exception e) {
					SLF4J.error(caption, e);
				}
			} finally {
				// 删除用于输出数据流的临时文件
				FileFunc.remove(file);
				if (out != null) {
					out.close();
				}
			}
		} catch (Exception ex) {
			String caption = I18N.getString(
					"com.mellavex.eacl.action.actionrolemgr.failexportrole",
					"导出角色失败", I18N.getDefaultLocale(), null);

			SLF4J.error(caption, ex);
			// Used when the temp zip or its stream could not be set up at all.
			WebUtils.setException(req, ex);
		}
	}

	/**
	 * Null or missing files are skipped. The entry uses the bare file name, so two files with the
	 * same name make putNextEntry throw ZipException. The source file is deleted once it has been
	 * copied.
	 */
	private void putFile2Zip(File f, ZipOutputStream zipout) throws IOException {
		if (f != null && f.exists()) {
			zipout.putNextEntry(new ZipEntry(f.getName()));
			StmFunc.stmCopyFrom(f.getPath(), zipout);
			FileFunc.removeFile(f.getPath());
		}
	}

	/**
	 * 返回包含指定消息内容的alert语句的js脚本。
	 * 
	 * @return String 形如 alert("提示对话框中要显示的String类型参数msg")
	 */
	private String getAlertScriptMsg(String msg) {
		// msg must already be escaped for a JavaScript string literal; the caller passes it
		// through formatJsStr.
		return "alert(\"" + msg + "\")";
	}

	private void doGetExportHeader(HttpServletResponse response, String name)
			throws Exception {
		WebUtils.resetResponse(response);
		// The file name is the given name, then the current millisecond count, then ".zip".
		String filename = name + System.currentTimeMillis() + ".zip";
		WebUtils.setDownloadHeader(response, "application/zip", null, null,
				filename);
	}

	/**
	 * 导入角色
	 * 
	 * @param req
	 * @param res
	 * @throws Exception
	 */
	private void doImportRole(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		// Import is refused while the third-party role store is enabled.
		if(roleConfig.isEnableThirdRole()){		
			ExceptionHandler.throwRuntimeException(
					"com.mellavex.eacl.action.actionorgmgr.enableThirdRolenoimport", "当前正在使用第三方角色库表，不支持导入角色！");
		}
		long curtime = System.currentTimeMillis();
		Login login = getLogin();
		UploadChecker uploadChecker = (UploadChecker) SpringContextHolder.getBean(UploadChecker.class);
		String uploadType = "eacl-importrole";
		HttpServletRequestEx upload = new HttpServletRequestEx(req);
		try {
			// Only the first uploaded file is used; all uploads are deleted in the finally block.
			FileItem[] files = upload.getFiles();
			if (files.length == 0) {
				ExceptionHandler.throwRuntimeException(
						"com.mellavex.eacl.action.actionorgmgr.uploadfile", "请上传文件!");
			}
			FileItem fItem = files[0];
			// 对文件进行是否允许上传校验
			uploadChecker.checkCanUpload(fItem, uploadType, login.getId(),
					new String[] { ".zip" },
					new String[] { ".txt" });
			// Fresh temp dir that receives the unzipped content; it is removed in the inner
			// finally block.
			String destdir = FileFunc.createTempDir(null, null, true);
			List<String> roleids;
			try {
				InputStream in = fItem.getInputStream();
				try {
					// 解压缩到临时文件夹
					FileFunc.unzip(in, destdir);
				} finally {
					in.close();
				}
				// Only the top-level entries of the unzipped dir are passed on; an empty archive
				// throws below.
				File[] listFiles = new File(destdir).listFiles();
				
				if (listFiles.length == 0) {
					ExceptionHandler.throwRuntimeException(
							"com.mellavex.eacl.action.actionorgmgr.nullzip", "导入的压缩文件里没内容");
				}
				// 上资源锁
				ResLockManager lockManager = cluster.getResLockManager();
				String lockdesc = I18N.getString(
						"com.mellavex.eacl.action.actionrolemgr.importrolelock",
						"导入角色上锁");
				// cluster.checkCanEdit runs before the lock, so a node without edit rights fails
				// without locking.
				String lockrid = "EACL$16$rolemgr";
				// 没有编辑权限时不让编辑。
				cluster.checkCanEdit();

				// 全局资源上锁
				lockManager.lock(lockrid, lockdesc, login.getId());
				
				try {
					// Returns the imported role ids, which are joined with ',' for the log
					// caption.
					roleids = RoleUtil.doImportRole(listFiles, req);
				} finally {
					// 解锁资源
					lockManager.unlock(lockrid, login.getId());
				}
				// 同步集群资源
				synClusterCache();
			} finally {
				// 删除临时文件夹
				FileFunc.removeDir(destdir);
			}
			// The upload record is updated only after a successful import.
			uploadChecker.updateUploadInfo(uploadType, login.getId());
			String msg = I18N.getString(
					"com.mellavex.eacl.action.actionrolemgr.importrolesuccess",
					"导入角色及权限成功", I18N.getDefaultLocale(), null);
			String caption = I18N.getString(
					"com.mellavex.eacl.action.actionrolemgr.importroledetail",
					"导入角色:{0}", I18N.getDefaultLocale(),
					new Object[] { ArrayFunc.list2Str(roleids, ',') });
			logExportInfo(req, curtime,
					EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_IMPROLE, msg,
					caption);
			// Success writes {"msg":...}. Failure below writes the filtered message plus "detail"
			// with the exception text, through the same writer.
			JSONObject obj = new JSONObject();
			obj.put("msg", msg);

			res.getWriter().print(obj.toString());
		}  catch (Exception ex) {
			String caption = I18N.getString(
					"com.mellavex.eacl.action.actionrolemgr.failimportrole",
					"导入角色及权限失败", I18N.getDefaultLocale(), null);
			logExportErr(req, curtime,
					EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_IMPROLE, caption,
					ex);
			SLF4J.error(caption, ex);
			JSONObject obj = new JSONObject();
			obj.put("msg", SecurityFunc.filter(ex.getLocalizedMessage()));
			obj.put("detail", StrFunc.exception2str(ex));
			res.getWriter().print(obj.toString());
		} finally {
			upload.deleteUploadFiles();
		}
	}

	/**
	 * 客户端日志记录
	 * 
	 * @param req
	 * @param curtime
	 * @param roleid
	 * @param roleName
	 * @param oper
	 * @param desc
	 * @param detail
	 * @param rid
	 * @param rname
	 */
	private void loginfo(HttpServletRequest req, long curtime, String roleid,
			String roleName, Operation oper, String desc, String detail,
			String rid, String rname) {
		// Builds an info entry with the start time, operation, resource id and name, description
		// and detail.
		logService.create().start(curtime).op(oper).rid(rid).rname(rname)
				.desc(desc).detail(detail).info().end().add();

	}

	/**
	 * 客户端日志记录异常
	 * 
	 * @param req
	 * @param curtime
	 * @param roleid
	 * @param roleName
	 * @param oper
	 * @param desc
	 * @param e
	 */
	private void logerr(HttpServletRequest req, long curtime, String roleid,
			String roleName, Operation oper, String desc, Exception e) {
		// Error entries here carry the operation, description and exception but no resource id.
		logService.create().start(curtime).op(oper).desc(desc).exception(e)
				.error().end().add();

	}

	/**
	 * 记录异常日志
	 * 
	 * @param req
	 * @param curtime
	 * @param opExprole
	 * @param caption
	 * @param ex
	 */
	private void logExportErr(HttpServletRequest req, long curtime,
			Operation opExprole, String caption, Exception ex) {
		// Export/import errors are logged against the role manager resource, with its caption in
		// the default locale.
		logService.create().error().start(curtime).op(opExprole).exception(ex)
				.desc(caption).rid("EACL$16$rolemgr")
				.rname(ResourceUtil.getResource("EACL$16$rolemgr").getCaption(I18N.getDefaultLocale()))
				.end().add();

	}

	/**
	 * 记录导入导出角色的日志
	 * 
	 * @param req
	 * @param curtime
	 * @param opExprole
	 * @param caption
	 * @param caption2
	 */
	private void logExportInfo(HttpServletRequest req, long curtime,
			Operation opExprole, String caption, String caption2) {
		// Info entry for export/import, logged against the role manager resource like the error
		// variant.
		logService.create().info().start(curtime).end().op(opExprole).desc(
				caption).detail(caption2).rid("EACL$16$rolemgr")
				.rname(ResourceUtil.getResource("EACL$16$rolemgr").getCaption(I18N.getDefaultLocale()))
				.add();
	}

	/**
	 * 同步集群缓存
	 */
	public void synClusterCache() {
		// Syncs only when running in a cluster and not using the third-party role store. It sends
		// an empty message for "EACL" with an empty id under "rolerelationcache".
		if (cluster.isCluster() && !roleConfig.isEnableThirdRole()) {
			ClusterMessage param = ClusterMessage.create();
			cluster.syncResource("EACL", "", "rolerelationcache", param);
		}
	}
}
