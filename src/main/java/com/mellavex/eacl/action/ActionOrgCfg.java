/*
 * Serves the organization-and-user storage configuration page and its AJAX actions, which choose
 * between the built-in tables and a third-party database table pair. jsexecute dispatches on the
 * "action" request parameter; with no action it renders the page through resoureForward. Both save
 * actions follow the same order: check manage permission, validate input, change the config under
 * a cluster resource lock, sync it to other nodes when clustered, write an audit entry, and log
 * out sessions. The test actions build throwaway entity definitions and services from the request,
 * query through them, and destroy them in finally blocks.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgConfig;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.log.EaclOrgCfgModuleOperationRegistory;
import com.mellavex.eacl.login.SessionManager;
import com.mellavex.eacl.org.OrgProperty;
import com.mellavex.eacl.org.PropertyBeanAbs;
import com.mellavex.eacl.org.thirdtree.ThirdDbOrgTestSer;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.eacl.tablecfg.TableState;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.eacl.user.UserProperty;
import com.mellavex.eacl.user.userthirdimpl.ThirdDbUserTestSer;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.datasource.JdbcDataSourceManager;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.exception.IllegalParameterException;
import com.mellavex.exception.PermissionDenyException;
import com.mellavex.jdbc.ConnectFactoryManager;
import com.mellavex.jdbc.ConnectionFactory;
import com.mellavex.jdbc.SqlFunc;
import com.mellavex.jdbc.dialect.DbMetaData;
import com.mellavex.jdbc.dialect.TableColumnMetaData;
import com.mellavex.jdbc.dialect.TableMetaData;
import com.mellavex.jdbc.orm.EntityInfoBean;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.mellavex.util.UNID;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.vfs2.VfsFile2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.w3c.dom.Document;

/**
 * 库表配置
 * 
 */
@Controller
@RequestMapping("/eacl/orgcfg")
@ResourcePath("EACL$16$orgcfg")
public class ActionOrgCfg extends Action_Js {

	/**
	 * Optional injection, but loginfo and logerr call it directly on every view and save path.
	 */
	@Autowired(required=false)
	private LogService logService;
	/**
	 * Used only by getConnNames to list configured data source names.
	 */
	@Autowired(required=false)
	private JdbcDataSourceManager jdm;

	/**
	 * Supplies the live OrgConfig and the live org and user services whose entity definitions the
	 * page shows.
	 */
	@Autowired
	private UserOrgServiceFactory servicefactory;

	@Autowired
	private SessionManager sessionmanager;

	@Autowired
	private Cluster cluster;

	@Autowired
	@Qualifier("jdbc_connfactorymgr")
	private ConnectFactoryManager connFactoryManager;

	@Autowired
	private ServerChecker serverChecker;

	/**
	 * Reads the config from the factory on every call instead of holding it in a field, so each
	 * caller sees the factory's current instance.
	 */
	private OrgConfig getOrgConfig() {
		return servicefactory.getOrgConfig();
	}

	@Override
	public String getInputForward() {
		return "/eacl/orgconfig/orgcfg";
	}

	/**
	 * Requires VIEW permission, then puts the current tree settings and the third-party flag into
	 * request attributes for the page. In third-party mode it also exposes the backed-up
	 * configuration's slow-change flag and the backup file's modification time. Success writes a
	 * view audit entry; any exception writes an error entry and is rethrown.
	 */
	@Override
	protected String resoureForward(String oper, String resourceid, Map<String, Object> parameters,
			HttpServletRequest req, HttpServletResponse res) {
		long start = System.currentTimeMillis();
		String caption = I18N.getString("com.mellavex.eacl.action.actionorgcfg.vieworgcfg", "查看库表配置",
				I18N.getDefaultLocale(), null);
		final String rid = "EACL$16$orgcfg";
		String rname = ResourceUtil.getResource(rid).getCaption(I18N.getDefaultLocale());
		try {
			Login login = WebUtils.getLogin(req);
			login.getPmChecker().check("EACL$16$orgcfg", ResourceOper.VIEW.getOperId(), true);

			boolean isthirddb = getOrgConfig().isThirdDb();
			req.setAttribute("isthirddb", isthirddb);
			OrgEntityInfoBean orgEntity = servicefactory.getOrgService().getEntityInfo();
			// The root parent id goes through StrFunc.format2HtmlStr because it is written into
			// the rendered page.
			req.setAttribute("treeroot", StrFunc.format2HtmlStr(orgEntity.getRootUpid()));
			req.setAttribute("treeid", orgEntity.getIdPropertyName());
			req.setAttribute("treeupid", orgEntity.getUpIdPropertyName());
			if (isthirddb) {
				// In third-party mode the live config describes the external tables, so the
				// earlier built-in setting is read from the backup configuration file.
				req.setAttribute("oldissc", getOldOrgConfig().isSlowchange());
				VfsFile2 file = VfsHelper.getVfsFile("root/config/org/orgmgr-config-bak.xml");
				// The "lasttime" attribute is set only when the backup file exists as a regular
				// file, so the page must tolerate its absence.
				if (file != null && file.isFile()) {
					req.setAttribute("lasttime", StrFunc.formatDateTime(file.getLastModified()));
				}
			}
			loginfo(req, start, EaclOrgCfgModuleOperationRegistory.EaclOrgCfgLogOperation.OP_VIEWORGCFG, caption,
					caption, rid, rname);
		} catch (Exception e) {
			logerr(req, start, EaclOrgCfgModuleOperationRegistory.EaclOrgCfgLogOperation.OP_VIEWORGCFG, caption, e,
					rid, rname);
			throw e;
		}
		return getInputForward();
	}

	/**
	 * Action names are compared case-insensitively. An unknown action returns null without writing
	 * anything. Only testcfg and saveorgtype return their handler's result, and both handlers
	 * return null.
	 */
	@Override
	protected String jsexecute(HttpServletRequest req, HttpServletResponse res, ClientResult result) throws Exception {
		String action = req.getParameter("action");
		if (StrFunc.isNull(action)) {
			return resoureForward(null, null, null, req, res);
		}
		if ("getconns".equalsIgnoreCase(action)) {
			getConnNames(req, result);
		} else if ("checktable".equalsIgnoreCase(action)) {
			checkTableExist(req, result);
		} else if ("gettablefields".equalsIgnoreCase(action)) {
			getTableFieldNames(req, result);
		} else if ("savethirdds".equalsIgnoreCase(action)) {
			doSaveDsOrg(req, result);
		} else if ("getthirddsconf".equalsIgnoreCase(action)) {
			doGetThirdDsConf(req, result);
		} else if ("testcfg".equalsIgnoreCase(action)) {
			return doTestCfg(req, result);
		} else if ("saveorgtype".equalsIgnoreCase(action)) {
			return doSaveOrgType(req);
		}
		return null;
	}

	/**
	 * Switches org storage between normal and slow-change mode. Only type "2" means slow-change;
	 * any other value, or no value, means normal. Example: type=2, freq=Q, stored mode normal →
	 * the org data is converted with changeOrg2ScOrg("Q") under the lock, and the audit detail
	 * names the season frequency.
	 */
	private String doSaveOrgType(HttpServletRequest req) throws Exception {
		long start = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		final String rid = "EACL$16$orgcfg";
		String rname = ResourceUtil.getResource(rid).getCaption(I18N.getDefaultLocale());
		try {
			checkcfg(req);
			boolean issc = StrFunc.compareStr(req.getParameter("type"), "2");
			boolean canModify = StrFunc.parseBoolean(req.getParameter("canModifyHistory"), false);
			String freq = req.getParameter("freq");
			boolean isthirddb = getOrgConfig().isThirdDb();
			String detail = "";
			boolean hasrestart = false;
			OrgConfig orgConfig = getOrgConfig();
			// In third-party mode the decision and the save both apply to the backup
			// configuration, not the live one.
			if (isthirddb) {// 3方机构库
				// 取以前的数据库配置来判断
				orgConfig = getOldOrgConfig();
				hasrestart = true;
			}
			// Data is converted only when the requested mode differs from the stored one. When
			// they match, only the settings below are saved.
			if (issc && !orgConfig.isSlowchange()) {
				// 切换到缓慢变化
				String freqstr = StrFunc.compareStr(freq, "Y") ? I18N.getString("ES.COMMON.YEAR", "年")
						: StrFunc.compareStr(freq, "Q") ? I18N.getString("ES.COMMON.SEASON", "季") : I18N.getString(
								"ES.COMMON.MONTH", "月");
				// Any freq other than "Y" (year) or "Q" (season), including null, is described as
				// monthly.
				detail = I18N.getString("com.mellavex.eacl.action.actionorgcfg.editorgcfgdet1", "修改库表配置：切换为缓慢变化，频率为")
						+ freqstr;
				// The lock is keyed by the resource id and the login id and is released in
				// finally, so a failed conversion does not leave it held.
				ResLockManager resLockManager = cluster.getResLockManager();
				resLockManager.lock(rid, I18N
						.getString("com.mellavex.eacl.action.actionorgcfg.saveorgtypelock", "库表配置操作上锁"), login.getId());
				try {
					OrgUtil.changeOrg2ScOrg(freq);
				} finally {
					resLockManager.unlock(rid, login.getId());
				}
				hasrestart = true;
			} else if (!issc && orgConfig.isSlowchange()) {
				// 切换到非缓慢变化
				detail = I18N.getString("com.mellavex.eacl.action.actionorgcfg.editorgcfgdet2", "修改库表配置：切换为非缓慢变化");
				ResLockManager resLockManager = cluster.getResLockManager();
				resLockManager.lock(rid, I18N
						.getString("com.mellavex.eacl.action.actionorgcfg.saveorgtypelock", "库表配置操作上锁"), login.getId());
				try {
					OrgUtil.changeScOrg2Org();
				} finally {
					resLockManager.unlock(rid, login.getId());
				}
				hasrestart = true;
			}
			// Frequency and history-edit settings are written only in slow-change mode; switching
			// to normal leaves the earlier values in the config.
			if (issc) {
				orgConfig.setCanModifyHistory(canModify);
				orgConfig.setFreq(freq);
			}
			// Saving takes a separate lock from the conversion. The conversion and the save are
			// two locked steps, not one.
			ResLockManager resLockManager = cluster.getResLockManager();
			resLockManager.lock(rid, I18N.getString("com.mellavex.eacl.action.actionorgcfg.saveorgtypelock", "库表配置操作上锁"),
					login.getId());
			try {
				orgConfig.setSlowchange(issc);
				// Must run while the lock is held. On a save failure syncOrgConfig reinitializes
				// the config and rethrows.
				syncOrgConfig(req, orgConfig);
			} finally {
				resLockManager.unlock(rid, login.getId());
			}
			// Other nodes are told to reload only after the local save has succeeded.
			if (cluster.isCluster()) {
				cluster.syncResource("EACL", "", "orgconfig", null);
			}
			String caption = I18N.getString("com.mellavex.eacl.action.actionorgcfg.editorgcfg", "修改库表配置",
					I18N.getDefaultLocale(), null);
			String captionsuc = I18N.getString("com.mellavex.eacl.action.actionorgcfg.editorgcfgsuc", "修改库表配置成功",
					I18N.getDefaultLocale(), null);
			// The audit detail is the mode-switch text when a switch happened; otherwise it is the
			// generic success caption.
			loginfo(req, start, EaclOrgCfgModuleOperationRegistory.EaclOrgCfgLogOperation.OP_EDITORGCFG, caption,
					StrFunc.isNull(detail) ? captionsuc : detail, rid, rname);
			// Sessions are ended only after a successful save and after the audit entry is
			// written.
			sessionmanager.loginoutAll();
			return null;
		} catch (Exception e) {
			String caption = I18N.getString("com.mellavex.eacl.action.actionorgcfg.editorgcfgfail", "修改库表配置失败",
					I18N.getDefaultLocale(), null);
			logerr(req, start, EaclOrgCfgModuleOperationRegistory.EaclOrgCfgLogOperation.OP_EDITORGCFG, caption, e,
					rid, rname);
			throw e;
		}
	}

	/**
	 * Runs one test against the posted third-party settings. Types 2 to 6 choose login, user
	 * browse, org roots, child orgs or single org. Any other value, or a missing or unparseable
	 * one, falls back to 1, a single-user lookup (for example type=7 looks up a user). Any
	 * exception becomes JSON with fail=true, an empty data field and a filtered message.
	 */
	private String doTestCfg(HttpServletRequest req, ClientResult result) throws JSONException {
		int type = StrFunc.parseInt(req.getParameter("type"), 1); // 默认1是获取用户
		JSONObject res = new JSONObject();
		try {
			switch (type) {
			case 2:
				// 验证用户登录
				doTestLogin(req, res);
				break;
			case 3:
				// 浏览用户
				doBrowseUser(req, res);
				break;
			case 4:
				// 获取机构根
				doGetOrgRoot(req, res);
				break;
			case 5:
				// 获取下级机构
				doGetOrgChild(req, res);
				break;
			case 6:
				// 获取机构详细信息
				doGetOrg(req, res);
				break;
			default:
				// 获取用户
				doGetUser(req, res);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res.put("data", "");
			res.put("fail", true);
			res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.testfail",
					"测试失败，请检查字段配置<br/>") + SecurityFunc.filter(e.getMessage()));
		} finally {
			// Written in finally, so the client receives the JSON object on both the success and
			// the failure path.
			result.getWriter().write(res.toString());
		}
		return null;
	}

	/**
	 * Builds a temporary config, user entity and service from the request only; the live
	 * configuration is not touched. "No such user", "password accepted" and "password rejected"
	 * are all reported as a successful test, because the query itself worked.
	 */
	private JSONObject doTestLogin(HttpServletRequest req, JSONObject res) throws Exception {
		OrgConfig orgConfig = parseOrgConfig(null, req);
		UserEntityInfoBean userEntity = parseUserEntity(orgConfig.getDsname(), req);
		UserService userManager = getUserService(userEntity, orgConfig.getDsname());
		try {
			String userid = req.getParameter("id");
			// 检查用户名参数是否存在XSS约束的敏感词组
			SecurityFunc.checkXSSParam(userid);
			String pwd = req.getParameter("pwd");
			// 检查密码参数是否存在XSS约束的敏感词组
			SecurityFunc.checkXSSParam(pwd);
			// The user id and password are screened by checkXSSParam before reaching the service.
			User user = userManager.query(userid, false);
			if (user == null) {
				res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.notfinduser",
						"测试成功，但没查到用户，请确认用户代码填写正确"));
			} else {// 校验密码
				boolean logined = userManager.checkPassword(user, pwd);
				if (logined) {
					res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.testsuccess", "测试成功"));
				} else {
					res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.wrongpassword",
							"测试成功,但您提供的用户代码和密码不正确，未通过验证"));
				}
			}
		} finally {
			// destroy runs even when a query throws, releasing the temporary service built for
			// this test.
			userManager.destroy();
		}
		return res;
	}

	/**
	 * Lists users under the posted org id. Each data row is [userid, caption, orgid]; an empty
	 * result is reported as success with a hint about the org code.
	 */
	private JSONObject doBrowseUser(HttpServletRequest req, JSONObject res) throws Exception {
		OrgConfig orgConfig = parseOrgConfig(null, req);
		UserEntityInfoBean userEntity = parseUserEntity(orgConfig.getDsname(), req);
		UserService usermgr = getUserService(userEntity, orgConfig.getDsname());
		try {
			String deptid = req.getParameter("id");
			// 检查机构代码参数是否存在XSS约束的敏感词组
			SecurityFunc.checkXSSParam(deptid);
			Collection<User> list = usermgr.find(deptid, new PageRequest(-1, -1)).list();
			int length = list.size();
			if (length > 0) {
				res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.testsuccess", "测试成功"));
				JSONArray arr = new JSONArray();
				for (Iterator<User> iterator = list.iterator(); iterator.hasNext();) {
					JSONArray users = new JSONArray();
					User user = iterator.next();
					users.put(user.getUserid());
					users.put(user.getCaption());
					users.put(user.getOrgid());
					arr.put(users);
				}
				res.put("data", arr);
			} else {
				res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.notfindusers",
						"测试成功，但没查到用户，请确认机构代码填写正确"));
			}
		} finally {
			usermgr.destroy();
		}
		return res;
	}

	/**
	 * Lists root orgs of the posted tree definition as rows of [orgid, caption, parentId].
	 */
	private JSONObject doGetOrgRoot(HttpServletRequest req, JSONObject res) throws Exception {
		OrgConfig orgConfig = parseOrgConfig(null, req);
		OrgEntityInfoBean orgEntity = parseOrgEntity(orgConfig.getDsname(), req);
		OrgService orgmgr = getOrgService(orgEntity, orgConfig.getDsname());
		try {
			List<Org> list = orgmgr.findRootOrgs(null, new PageRequest(-1, -1)).list();
			int length = list.size();
			if (length > 0) {
				res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.testsuccess", "测试成功"));
				JSONArray arr = new JSONArray();
				for (Org org : list) {
					JSONArray orgs = new JSONArray();
					orgs.put(org.getOrgid());
					orgs.put(org.getCaption());
					orgs.put(org.getParentId());
					arr.put(orgs);
				}
				res.put("data", arr);
			} else {
				res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.notfindorg",
						"测试成功，但没查到机构，请确认机构代码填写正确"));
			}
		} finally {
			orgmgr.destroy();
		}
		return res;
	}

	/**
	 * Lists orgs below the posted org id, using the same row layout as doGetOrgRoot.
	 */
	private JSONObject doGetOrgChild(HttpServletRequest req, JSONObject res) throws Exception {
		OrgConfig orgConfig = parseOrgConfig(null, req);
		OrgEntityInfoBean orgEntity = parseOrgEntity(orgConfig.getDsname(), req);
		OrgService orgmgr = getOrgService(orgEntity, orgConfig.getDsname());
		try {
			String deptid = req.getParameter("id");
			// 检查机构代码参数是否存在XSS约束的敏感词组
			SecurityFunc.checkXSSParam(deptid);
			Collection<Org> list = orgmgr.findOrgs(null, deptid, false, new PageRequest(-1, -1)).list();
			int length = list.size();
			if (length > 0) {
				res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.testsuccess", "测试成功"));
				JSONArray arr = new JSONArray();
				for (Iterator<Org> iterator = list.iterator(); iterator.hasNext();) {
					JSONArray orgs = new JSONArray();
					Org org = iterator.next();
					orgs.put(org.getOrgid());
					orgs.put(org.getCaption());
					orgs.put(org.getParentId());
					arr.put(orgs);
				}
				res.put("data", arr);
			} else {
				res.put(
						"res",
						I18N.getString("com.mellavex.eacl.action.actionorgcfg.notfindlowerorg",
								"测试成功，但没查到下级机构，请确认所填写的机构代码具有下级机构"));
			}
		} finally {
			orgmgr.destroy();
		}
		return res;
	}

	/**
	 * Unlike the list tests, a single org is returned as one flat array [orgid, caption,
	 * parentId], not an array of rows.
	 */
	private JSONObject doGetOrg(HttpServletRequest req, JSONObject res) throws Exception {
		OrgConfig orgConfig = parseOrgConfig(null, req);
		OrgEntityInfoBean orgEntity = parseOrgEntity(orgConfig.getDsname(), req);
		OrgService orgmanager = getOrgService(orgEntity, orgConfig.getDsname());
		try {
			String orgid = req.getParameter("id");
			// 检查机构代码参数是否存在XSS约束的敏感词组
			SecurityFunc.checkXSSParam(orgid);
			Org org = orgmanager.query(null, orgid, false);
			if (org == null) {
				res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.notfindorg",
						"测试成功，但没查到机构，请确认机构代码填写正确"));
			} else {
				res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.testsuccess", "测试成功"));
				JSONArray arr = new JSONArray();
				arr.put(org.getOrgid());
				arr.put(org.getCaption());
				arr.put(org.getParentId());
				res.put("data", arr);
			}
		} finally {
			orgmanager.destroy();
		}
		return res;
	}

	/**
	 * Default test: looks up one user by id and returns the flat array [userid, caption, orgid].
	 */
	private JSONObject doGetUser(HttpServletRequest req, JSONObject res) throws Exception {
		OrgConfig orgConfig = parseOrgConfig(null, req);
		UserEntityInfoBean userEntity = parseUserEntity(orgConfig.getDsname(), req);
		UserService userService = getUserService(userEntity, orgConfig.getDsname());
		try {
			String userid = req.getParameter("id");
			// 检查用户名参数是否存在XSS约束的敏感词组
			SecurityFunc.checkXSSParam(userid);
			User user = userService.query(userid, false);
			if (user == null) {
				res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.notfinduser",
						"测试成功，但没查到用户，请确认用户代码填写正确"));
			} else {
				res.put("res", I18N.getString("com.mellavex.eacl.action.actionorgcfg.testsuccess", "测试成功"));
				JSONArray arr = new JSONArray();
				arr.put(user.getUserid());
				arr.put(user.getCaption());
				arr.put(user.getOrgid());
				res.put("data", arr);
			}
		} finally {
			userService.destroy();
		}
		return res;
	}

	/**
	 * Sends the current configuration to the page as JSON. An empty data source name is sent as
	 * "*". Example: dsname "" → "*"; dsname "ds1" → "ds1".
	 */
	private void doGetThirdDsConf(HttpServletRequest req, ClientResult result) throws JSONException {
		JSONObject config = new JSONObject();
		String dsname = getOrgConfig().getDsname();
		if (StrFunc.compareStr(dsname, "")) {
			dsname = "*";
		}
		config.put("dsname", dsname);// 数据源
		EntityInfoBean userEntity = getEntityInfo("user");
		config.put("usertname", userEntity.getTable());// 人员表
		// The cast relies on the user service's entity info being a UserEntityInfoBean.
		config.put("encrypttype", ((UserEntityInfoBean) userEntity).getEncryptType());// 加密方式
		EntityInfoBean orgEntity = getEntityInfo("org");

		config.put("orgtname", orgEntity.getTable());// 机构表
		config.put("isthirddb", getOrgConfig().isThirdDb());// 第三方表
		OrgConfig oldOrgConfig = null;
		// In third-party mode the "old" table is the built-in org table matching the backup's
		// mode: the slow-change entity's table or the normal one. Otherwise it is simply the
		// current org table.
		if (getOrgConfig().isThirdDb()) {
			oldOrgConfig = getOldOrgConfig();
			if (oldOrgConfig.isSlowchange()) {
				config.put("oldorgtname", OrgUtil.getSCOrgEntityInfo().getTable());// 老的机构表
			} else {
				config.put("oldorgtname", OrgUtil.getOrgEntityInfo().getTable());// 老的机构表
			}
		} else {
			config.put("oldorgtname", orgEntity.getTable());// 老的机构表
		}
		// The old-mode, frequency and history-edit values come from the backup config in
		// third-party mode and from the live config otherwise.
		config.put("oldisSc", oldOrgConfig == null ? getOrgConfig().isSlowchange() : oldOrgConfig.isSlowchange());// 老的配置是否缓慢变化
		config.put("freq", oldOrgConfig == null ? getOrgConfig().getFreq() : oldOrgConfig.getFreq());// 频率
		config.put("canmodify", oldOrgConfig == null ? getOrgConfig().canModifyHistory() : oldOrgConfig
				.canModifyHistory());// 是否能修改已存储的历史数据
		result.getWriter().write(config.toString());

	}

	/**
	 * Switches org and user storage to the posted third-party tables. Entities are parsed and
	 * checked against database metadata, and row counts against server limits, before the lock is
	 * taken. Only the config change itself runs under the lock.
	 */
	private void doSaveDsOrg(HttpServletRequest req, ClientResult result) throws Exception {
		long start = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		final String rid = "EACL$16$orgcfg";
		String rname = ResourceUtil.getResource(rid).getCaption(I18N.getDefaultLocale());
		ResLockManager resLockManager = cluster.getResLockManager();
		try {
			checkcfg(req);
			// 设置机构库参数
			String dsname = req.getParameter("dsname");
			OrgEntityInfoBean orgEntity = parseOrgEntity(dsname, req);
			UserEntityInfoBean userEntity = parseUserEntity(dsname, req);
			String orgTable = orgEntity.getTable();
			String userTable = userEntity.getTable();
			TableState tableState = checkTableValid(dsname, orgTable, userTable);
			// 如果数据表不合法抛异常
			if (tableState != TableState.STATE_NORMAL) {
				// Any state other than normal aborts the save with that state's message key and
				// text, before anything is changed.
				ExceptionHandler.throwRuntimeException(tableState.getDescKey(), tableState.getDesc());
			}
			resLockManager.lock(rid, I18N.getString("com.mellavex.eacl.action.actionorgcfg.savedsorglock",
					"保存第三方机构库配置操作上锁"), login.getId());
			try {// 执行配置方法
				// Passing the live config makes parseOrgConfig overwrite its dsname in place.
				// useThirdDbImpl then installs the new entities.
				parseOrgConfig(getOrgConfig(), req);
				getOrgConfig().useThirdDbImpl(orgEntity, userEntity);
			} finally {
				resLockManager.unlock(rid, login.getId());
			}
			// 执行配置成功，需将配置文件同步到各个节点
			if (cluster.isCluster()) {
				cluster.syncResource("EACL", "", "orgconfig", null);
			}

			String cap = I18N.getString("com.mellavex.eacl.action.actionorgcfg.editorgcfg", "修改库表配置",
					I18N.getDefaultLocale(), null);
			String detail = I18N.getString("com.mellavex.eacl.action.actionorgcfg.editorgcfgde", "修改库表配置：切换为第三方机构库",
					I18N.getDefaultLocale(), null);
			loginfo(req, start, EaclOrgCfgModuleOperationRegistory.EaclOrgCfgLogOperation.OP_EDITORGCFG, cap, detail,
					rid, rname);
			sessionmanager.loginoutAll();

		} catch (Exception e) {
			String caption = I18N.getString("com.mellavex.eacl.action.actionorgcfg.editorgcfgfail", "修改库表配置失败",
					I18N.getDefaultLocale(), null);
			logerr(req, start, EaclOrgCfgModuleOperationRegistory.EaclOrgCfgLogOperation.OP_EDITORGCFG, caption, e,
					rid, rname);
			throw e;
		}
	}

	/**
	 * Compares the row counts of the org and user tables with the server's org and user limits. A
	 * limit of 0 means no check, and when both are 0 no connection is opened. Example:
	 * orgLimit=100 with 150 org rows and userLimit=0 → STATE_ORG_OVER. When both tables are over,
	 * count reaches 2 → STATE_USERANDORG_OVER.
	 */
	private TableState checkTableValid(String dsname, String orgTable, String userTable) throws Exception {
		ConnectionFactory connectionFactory = connFactoryManager.getConnectionFactory(dsname, true);
		TableState state = TableState.STATE_NORMAL;
		int orgLimit = serverChecker.getOrgLimit();
		int userLimit = serverChecker.getUserLimit();
		if (orgLimit == 0 && userLimit == 0) {
			return state;
		}
		int count = 0;
		Connection connection = connectionFactory.getConnection();
		try {
			boolean check = checkTableCount(connection, orgTable, orgLimit);
			if (!check) {
				state = TableState.STATE_ORG_OVER;
				count++;
			}
			check = checkTableCount(connection, userTable, userLimit);
			if (!check) {
				// When only the user table is over, this overwrites nothing, because state was
				// still normal.
				state = TableState.STATE_USER_OVER;
				count++;
			}
			if (count == 2) {
				state = TableState.STATE_USERANDORG_OVER;
			}
			return state;
		} finally {
			connection.close();
		}
	}

	/**
	 * A limit of 0 returns true without querying. Otherwise the result is true when rows ≤ limit:
	 * limit 500 with 500 rows → true, with 501 rows → false.
	 */
	private boolean checkTableCount(Connection connection, String table, int limitCount) throws Exception {
		if (limitCount == 0) {
			return true;
		}
		int count = 0;
		// The table name comes from parseOrgEntity or parseUserEntity, which ran
		// checkXSSAndSQLParam on it first.
		PreparedStatement prepareStatement = connection.prepareStatement("select count(*) from " + table);
		try {
			ResultSet resultSet = prepareStatement.executeQuery();
			try {
				// count(*) yields one row, so the loop keeps that single value; an empty result
				// set would leave count at 0.
				while (resultSet.next()) {
					count = resultSet.getInt(1);
				}
			} finally {
				resultSet.close();
			}
		} finally {
			prepareStatement.close();
		}
		return limitCount >= count;

	}

	/**
	 * Returns null when not in third-party mode or when no backup document loads. Otherwise it
	 * returns a new OrgConfig built from the backup, separate from the live instance. The callers
	 * here check isThirdDb before calling it.
	 */
	private OrgConfig getOldOrgConfig() {
		if (!getOrgConfig().isThirdDb()) {
			return null;
		}
		Document doc = VfsHelper.loadBakConfigFile();
		if (doc == null) {
			return null;
		}
		OrgConfig conf = new OrgConfig();
		conf.load(doc);
		return conf;
	}

	/**
	 * Returns the live service's entity definition for "org" or "user"; any other type throws
	 * IllegalParameterException.
	 */
	private EntityInfoBean getEntityInfo(String type) {
		if (StrFunc.compareStr(type, "org")) {
			return servicefactory.getOrgService().getEntityInfo();
		} else if (StrFunc.compareStr(type, "user")) {
			return servicefactory.getUserService().getEntityInfo();
		} else {
			throw new IllegalParameterException(I18N.getString("com.mellavex.eacl.action.actionorgcfg.illegalparameter",
					"参数类型不正确"));
		}
	}

	/**
	 * A fresh property bean is created for every posted field, so fields never share an instance.
	 */
	private PropertyBeanAbs getPropertyByType(String type) {
		if (StrFunc.compareStr(type, "org")) {
			return new OrgProperty();
		} else if (StrFunc.compareStr(type, "user")) {
			return new UserProperty();
		} else {
			throw new IllegalParameterException(I18N.getString("com.mellavex.eacl.action.actionorgcfg.illegalparameter",
					"参数类型不正确"));
		}
	}

	/**
	 * Missing JSON keys read as empty strings through optString. "ishide" is inverted into
	 * visibility, and "isslowchange" applies only to org properties.
	 */
	private PropertyBeanAbs parseProperty(PropertyBeanAbs property, JSONObject propData) throws JSONException {
		String name = propData.optString("name");
		property.setName(name);
		property.setCaption(propData.optString("caption"));
		property.setCaptionKey(propData.optString("captionkey"));
		property.setVisible(!StrFunc.parseBoolean(propData.optString("ishide"), false));
		if (property instanceof OrgProperty) {
			((OrgProperty) property).setSlowchange(StrFunc.parseBoolean(propData.optString("isslowchange"), false));
		}
		return property;
	}

	private void getConnNames(HttpServletRequest req, ClientResult result) {
		List<String> list = jdm.listDataSourceNames();
		// The empty first entry lets the page offer a blank choice; names are sent
		// newline-separated.
		list.add(0, ""); // 首项为空连接名
		result.getWriter().write(ArrayFunc.list2Str(list, "\r\n"));
	}

	/**
	 * Both parameters are screened before use. Any failure, whether from the lookup (inner catch)
	 * or from opening the connection (outer catch), is reported to the client as "false", not as
	 * an error.
	 */
	private void checkTableExist(HttpServletRequest req, ClientResult result) throws SQLException {
		String dsname = req.getParameter("dsname");
		// 检查数据源参数是否存在XSS和SQL注入的敏感词组
		SecurityFunc.checkXSSAndSQLParam(dsname);
		String tableName = req.getParameter("tablename");
		// 检查表名称参数是否存在XSS和SQL注入的敏感词组
		SecurityFunc.checkXSSAndSQLParam(tableName);
		try {
			ConnectionFactory cf = connFactoryManager.getConnectionFactory(dsname, true);
			Connection conn = cf.getConnection();
			try {
				boolean exists = cf.getDbDefiner().tableOrViewExists(conn, tableName);
				result.getWriter().write(Boolean.toString(exists));
			} catch (Exception e) {
				e.printStackTrace();
				result.getWriter().write(Boolean.toString(false));
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.getWriter().write(Boolean.toString(false));
		}
	}

	/**
	 * Unlike checkTableExist, this has no catch: a missing table or a metadata failure propagates
	 * to the caller. Column names are returned as a JSON array sorted with StrFunc.compareStrInt.
	 */
	private void getTableFieldNames(HttpServletRequest req, ClientResult result) throws SQLException {
		String dsname = req.getParameter("dsname");
		String tableName = req.getParameter("tablename");
		// 检查表名称参数是否存在XSS和SQL注入的敏感词组
		SecurityFunc.checkXSSAndSQLParam(tableName);
		ConnectionFactory cf = connFactoryManager.getConnectionFactory(dsname, true);
		DbMetaData dbmd = cf.getDialect().createDbMetaData();
		TableMetaData tabmd = dbmd.getTableMetaData(tableName);
		if (tabmd == null) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgcfg.tablenotexit", "表不存在");
		}
		List<String> list = new ArrayList<String>();
		// Columns are read by 0-based index up to getColumnCount.
		for (int i = 0; i < tabmd.getColumnCount(); i++) {
			list.add(tabmd.getColumnName(i));
		}
		// 按照字母排序
		Collections.sort(list, new Comparator<String>() {

			public int compare(String o1, String o2) {
				return StrFunc.compareStrInt(o1, o2);
			}
		});
		result.getWriter().write(JsonUtils.toJSONString(list));
	}

	// 检查修改库表配置执行权限
	private void checkcfg(HttpServletRequest req) {
		// Requires MANAGE on the org-config resource and throws PermissionDenyException, naming
		// the resource caption, when it is missing. Both save actions call it first, before any
		// parsing or locking.
		Login login = WebUtils.getLogin(req);
		PmChecker pmcheck = login.getPmChecker();
		ResourceId resource = ResourceUtil.getResource("EACL$16$orgcfg");
		if (!pmcheck.check(resource, ResourceOper.MANAGE.getOperId())) {
			throw new PermissionDenyException(I18N.getString(
					"com.mellavex.eacl.action.actionorgcfg.permissiondenyhole", "您没有 \"{0}\" 完全控制权限",
					new Object[] { resource.getCaption() }));
		}

	}

	/**
	 * Copies only dsname from the request. With null it builds a new config for a test; with an
	 * existing config it changes that object in place.
	 */
	private OrgConfig parseOrgConfig(OrgConfig orgConfig, HttpServletRequest req) throws Exception {
		if (orgConfig == null) {
			orgConfig = new OrgConfig();
		}
		String dsname = req.getParameter("dsname");
		orgConfig.setDsname(dsname);
		return orgConfig;
	}

	/**
	 * Builds an org entity from the "orgtname", "orgprops" (a JSON array of field objects) and
	 * tree parameters. The property named "orgid" is then marked as the primary key, so the posted
	 * fields are expected to include it.
	 */
	private OrgEntityInfoBean parseOrgEntity(String dsname, HttpServletRequest req) throws Exception {
		String orgname = req.getParameter("orgtname");
		// 检查组织机构表名称参数是否存在XSS和SQL注入的敏感词组
		SecurityFunc.checkXSSAndSQLParam(orgname);
		OrgEntityInfoBean orgEntity = new OrgEntityInfoBean();
		orgEntity.setTable(orgname);
		String orgprops = req.getParameter("orgprops");
		JSONArray orgarr = new JSONArray(orgprops);
		String[] orgfields = OrgProperty.sysFields;
		parseEntity(dsname, orgEntity, orgarr, "org", orgfields);
		orgEntity.getProperty("orgid").setPrimaryKey(true);
		orgEntity.setPrimaryKey("orgid");

		String root = req.getParameter("treeroot");
		String id = req.getParameter("treeid");
		String upid = req.getParameter("treeupid");
		// Only null is rejected, so an empty treeroot, treeid or treeupid passes this check.
		if (root == null || id == null || upid == null) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgcfg.rootnonull", "根机构代码不能为空");
		} else {
			orgEntity.setTreeProperty(root, id, upid);
		}

		return orgEntity;
	}

	/**
	 * The user counterpart of parseOrgEntity: "userid" becomes the primary key, and encrypttype is
	 * stored exactly as posted.
	 */
	private UserEntityInfoBean parseUserEntity(String dsname, HttpServletRequest req) throws Exception {
		String username = req.getParameter("usertname");
		// 检查人员表名称参数是否存在XSS和SQL注入的敏感词组
		SecurityFunc.checkXSSAndSQLParam(username);
		String encrypttype = req.getParameter("encrypttype");
		UserEntityInfoBean userEntity = new UserEntityInfoBean();
		userEntity.setTable(username);
		String userprops = req.getParameter("userprops");
		JSONArray userarr = new JSONArray(userprops);
		String[] userfields = UserProperty.sysFields;
		parseEntity(dsname, userEntity, userarr, "user", userfields);
		userEntity.getProperty("userid").setPrimaryKey(true);
		userEntity.setPrimaryKey("userid");
		userEntity.setEncryptType(encrypttype);
		return userEntity;
	}

	/**
	 * Turns each posted field object into a property. Extension fields whose names collide with
	 * system fields are rejected. Each field's database column type is mapped with SqlFunc.getType
	 * and checked against the built-in entity's definition. Nullability, type, length and scale
	 * are copied from the column.
	 */
	private void parseEntity(String dsname, EntityInfoBean entity, JSONArray fieldarr, String type, String[] sysfields)
			throws Exception {
		int length = fieldarr.length();// 字段个数
		EntityInfoBean oldentity = getSysEntityInfo(type);// 系统实体定义
		String tablename = entity.getTable();// 表名
		ConnectionFactory cf = connFactoryManager.getConnectionFactory(dsname, false);
		DbMetaData dbmd = cf.getDialect().createDbMetaData();
		// Table metadata is read once per entity, before the loop, and reused for every field.
		TableMetaData tabmd = dbmd.getTableMetaData(tablename);
		for (int i = 0; i < length; i++) {
			JSONObject jsonObject = fieldarr.getJSONObject(i);// 字段
			PropertyBeanAbs property = getPropertyByType(type);// type(org/user)->org/user
			// property
			parseProperty(property, jsonObject);
			String name = property.getName();// 字段名
			if (!property.isSysfield()) {
				// 非系统字段类型
				// 判断字段名是否重名
				// 检查重名
				if (ArrayFunc.find(sysfields, name, true, -1) != -1) {
					// An extension field may not reuse a system field name; the error message
					// names the offending field.
					ExceptionHandler.throwRuntimeException(
							"com.mellavex.eacl.action.actionorgcfg.illegalparameter2",
							"配置的扩展字段\"{0}\"不能与系统字段相同名字", new Object[] { name });
				}
				// 自定义字段类型
				String pn = name;
				while (hasSysField(pn, type)) {
					pn = pn + "_";
				}
				property.setName(pn);
			}
			String fieldname = jsonObject.optString("field");// 数据库字段名
			property.setFieldName(fieldname);
			// The "field" value must name an existing column of the table, because its metadata
			// supplies the type, length and scale below.
			TableColumnMetaData column = tabmd.getColumn(fieldname);
			char ptype = SqlFunc.getType(column.getType());// 类型
			// 'D' is folded into 'P', so checkType and parseType only ever see 'P' for date
			// values.
			if (ptype == 'D') {
				// 'D' 类型统一按 'P' 类型处理
				ptype = 'P';
			}
			// The built-in definition is looked up by the name as posted, not by the possibly
			// renamed pn.
			PropertyBeanAbs oldprop = (PropertyBeanAbs) oldentity.getProperty(name);// 如果系统用字段
			// Example: a system field typed 'L' accepts a column mapped to 'I', 'L' or 'C'; one
			// typed 'C' accepts 'C' or 'M'; anything else is rejected, and the message names the
			// required type.
			if (oldprop != null && oldprop.isSysfield() && !checkType(ptype, oldprop.getType())) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgcfg.illegalparameter3",
						"配置的 \"{0}\" 应选择 \"{1}\" 字段", new Object[] { property.getCaption(),
								parseType(oldprop.getType()) });
			} else if (StrFunc.compareStrIgnoreCase(name, "orgid") && ptype != 'C') {
				// orgid 必须是字符类型
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgcfg.illegalparameter3",
						"配置的 \"{0}\" 应选择 \"{1}\" 字段", new Object[] { property.getCaption(),
								parseType('C') });
			}
			property.setNullable(column.isNullable());
			property.setType(ptype);// 字符串 整形 浮点 日期 逻辑
			property.setLength(column.getLen());// 长度
			property.setScale(column.getScale());// 精度
			entity.addProperty(property);
		}
	}

	private boolean hasSysField(String field, String type) {
		return false;
	}

	private EntityInfoBean getSysEntityInfo(String type) {
		if (StrFunc.compareStr(type, "org")) {
			return OrgUtil.getOrgEntityInfo();
		} else if (StrFunc.compareStr(type, "user")) {
			return OrgUtil.getUserEntityInfo();
		} else {
			throw new IllegalParameterException(I18N.getString("com.mellavex.eacl.action.actionorgcfg.illegalparameter",
					"参数类型不正确"));
		}
	}

	/**
	 * Exact matches always pass. Logical system fields also accept integer or character columns,
	 * and character fields accept 'M'. Every other combination fails.
	 */
	private boolean checkType(char type, char oldtype) {
		if (type == oldtype) {
			return true;
		}
		if (oldtype == 'L' && (type == 'I' || type == 'L' || type == 'C')) {
			return true;
		}
		if (oldtype == 'C' && (type == 'C' || type == 'M')) {
			return true;
		}
		return false;
	}

	/**
	 * Gives readable type names for error messages. Any code not listed, such as 'M', yields an
	 * empty string.
	 */
	private String parseType(char type) {
		switch (type) {
		case 'C':
			return I18N.getString("com.mellavex.eacl.action.actionorgcfg.tylechar", "字符型");
		case 'I':
			return I18N.getString("com.mellavex.eacl.action.actionorgcfg.typeint", "整型");
		case 'L':
			return I18N.getString("com.mellavex.eacl.action.actionorgcfg.typebool", "逻辑型");
		case 'N':
			return I18N.getString("com.mellavex.eacl.action.actionorgcfg.typefloat", "浮点型");
		case 'P':
			return I18N.getString("com.mellavex.eacl.action.actionorgcfg.typedate", "日期型");
		default:
			return "";
		}
	}

	/**
	 * Gives each temporary entity a random name so it does not share a name with the live entity
	 * or with other tests. The service is obtained from Spring with the data source and entity as
	 * arguments and initialized before use; the caller must destroy it.
	 */
	private UserService getUserService(UserEntityInfoBean userEntity, String dsname) throws Exception {
		userEntity.setEntityName(UNID.randomID());
		userEntity.setBean(User.class);
		ThirdDbUserTestSer service = (ThirdDbUserTestSer) SpringContextHolder.getBean(ThirdDbUserTestSer.class,
				new Object[] { dsname, userEntity });
		service.init();
		return service;
	}

	/**
	 * The org counterpart of getUserService, with the same random naming, initialization and
	 * caller-destroys rule.
	 */
	private OrgService getOrgService(OrgEntityInfoBean orgEntity, String dsname) throws Exception {
		orgEntity.setEntityName(UNID.randomID());
		orgEntity.setBean(Org.class);
		ThirdDbOrgTestSer service = (ThirdDbOrgTestSer) SpringContextHolder
				.getBean(ThirdDbOrgTestSer.class, new Object[] { dsname, orgEntity });
		service.init();
		return service;
	}

	/**
	 * Saves and then releases the config. If either step throws, reInit restores the config object
	 * before the exception propagates to the save action's error logging.
	 */
	private void syncOrgConfig(HttpServletRequest req, OrgConfig orgConfig) throws Exception {
		try {
			orgConfig.saveConfig();
			orgConfig.release();
		} catch (Exception e) {
			orgConfig.reInit();
			throw e;
		}
	}

	private void loginfo(HttpServletRequest req, long start, Operation oper, String caption, String detail, String rid,
			String rname) {
		// Writes one info entry with start time, operation, resource id and name, caption and
		// detail.
		logService.create().start(start).op(oper).rid(rid).rname(rname).desc(caption).detail(detail).info().end().add();
	}

	private void logerr(HttpServletRequest req, long start, Operation oper, String caption, Exception e, String rid,
			String rname) {
		// Same as loginfo, but records the exception at error level in place of a detail text.
		logService.create().start(start).op(oper).rid(rid).rname(rname).desc(caption).exception(e).error().end()
				.add();
	}

}
