/*
 * Serves the organisation-settings page. jsexecute reads the action parameter and either returns a
 * page path or calls a handler that writes JSON or plain text into the ClientResult. Read handlers
 * serialise the shared BaseConfig, the org and user field definitions, the audit formulas, the
 * dimension names and the password-security levels. Write handlers check MANAGE permission on the
 * EACL$16$orgset resource and change those same in-memory objects, then persist them and, in a
 * cluster, push the named resource to other nodes. Each write handler holds a cluster lock on that
 * resource id, keyed by the login id, around its persisting step.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.OrgConfig;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.log.EaclOrgSettingModuleOperationRegistory;
import com.mellavex.eacl.org.BaseConfig;
import com.mellavex.eacl.org.Category;
import com.mellavex.eacl.org.OrgConst;
import com.mellavex.eacl.org.OrgProperty;
import com.mellavex.eacl.org.PropertyBeanAbs;
import com.mellavex.eacl.org.SortCondition;
import com.mellavex.eacl.org.audit.OrgAuditItem;
import com.mellavex.eacl.org.audit.OrgAuditMgr;
import com.mellavex.eacl.org.audit.OrgAuditor;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.eacl.user.UserProperty;
import com.mellavex.eacl.user.UserPwdSecurity;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.dim.IDimensionDefine;
import com.mellavex.ecore.dim.IDimensionMgr;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.exception.IllegalParameterException;
import com.mellavex.exception.PermissionDenyException;
import com.mellavex.jdbc.SqlFunc;
import com.mellavex.jdbc.orm.EntityInfoBean;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.vfs2.VfsFile2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping({ "/eacl/orgset" })
@ResourcePath("EACL$16$orgset")
public class ActionOrgSet extends Action_Js {

	private static final Logger SLF4J = LoggerFactory.getLogger(ActionOrgSet.class);
	// With required=false, Spring leaves this field null when no LogService bean is registered.
	// loginfo and logerr are its only users.
	@Autowired(required=false)
	private LogService logService;
	// Supplies the OrgService, the UserService and the OrgConfig. It is also re-initialised after
	// a field change fails to sync.
	@Autowired
	private UserOrgServiceFactory userorgservice;
	// Shared, mutable holder for node display, sort and virtual-node settings. Handlers edit it in
	// place and then persist it through syncOrgBaseConfig.
	@Autowired
	private BaseConfig baseconfig;
	// Holds the list of password-security levels and the current one. parseProp2Json also reads
	// the current level for the password field.
	@Autowired
	private UserPwdSecurityMgr userpwdsecuritymgr;
	// Holds the audit formula items, grouped by the types "logic" and "reasonable", and persists
	// them in syncOrgAudit.
	@Autowired
	private OrgAuditMgr auditmgr;
	// The only source of the code-group names returned by getcodegroups.
	@Autowired
	private IDimensionMgr serverdimensionmgr;
	// Provides the distributed lock manager and syncResource. syncResource is called only when
	// isCluster() is true.
	@Autowired
	private Cluster cluster;

	// Fetched from the factory on each call instead of being kept in a field.
	private OrgConfig getOrgConfig(){
		return userorgservice.getOrgConfig();
	}
	// Opening the resource does the same as a request without an action: it puts the menu list
	// into "listobj" and forwards to the settings page.
	protected String resoureForward(String oper, String resourceid, Map<String,Object> parameters, HttpServletRequest req, HttpServletResponse res) throws Exception{
		req.setAttribute("listobj", getListObj(req));
		return getInputForward();
	}
	
	public String getInputForward(){
		return "/eacl/orgsettings/orgsettings";
	}
	
	// Used only by checkorgset. The save handlers get their own Login through
	// WebUtils.getLogin(req), which supplies the lock owner id.
	private Login getLogin(){
		return WebUtils.getLogin();
	}
	
	// Actions are matched case-insensitively. Data actions write to the result and fall through to
	// return null, so no page is forwarded. Page actions return a JSP path instead. An unknown
	// action also returns null and writes nothing.
	protected String jsexecute(HttpServletRequest req, ClientResult result)
			throws Exception {
		String action = req.getParameter("action");
		if (StrFunc.isNull(action)) {
			req.setAttribute("listobj", getListObj(req));
			return getInputForward();
		}
		
		if ("getorgSet".equalsIgnoreCase(action)) {
			doGetOrgSet(req, result);
		} else if ("saveorgset".equalsIgnoreCase(action)) {
			doSaveOrgSet(req);
			result.getWriter().write("");
		} else if ("getvirtual".equalsIgnoreCase(action)) {
			doGetVirtual(req, result);
		} else if ("savevirtual".equalsIgnoreCase(action)) {
			doSaveVirtual(req,result);
		} else if ("saveextfileds".equalsIgnoreCase(action)) {
			doSaveExtField(req);
			result.getWriter().write("");
		} else if ("getextfields".equalsIgnoreCase(action)) {
			doGetExtField(req,result);
		} else if ("getaudit".equalsIgnoreCase(action)) {
			doGetAudit(req,result);
		} else if ("saveaudit".equalsIgnoreCase(action)) {
			doSaveAudit(req, result);
		} else if ("getcodegroups".equalsIgnoreCase(action)) {
			doGetCodeGroups(req, result);
		}else if ("getpwdsecu".equalsIgnoreCase(action)) {
			doGetPwdSecurity(req, result);
		}else if ("savepwdsecu".equalsIgnoreCase(action)) {
			doSavePwdSecurity(req, result);
		}else if("userpwdset".equalsIgnoreCase(action)) {
			return "/eacl/orgsettings/userpwdset";
		}else if("basicset".equalsIgnoreCase(action)) {
			return "/eacl/orgsettings/basicset";
		}else if("auditmgr".equalsIgnoreCase(action)) {
			return "/eacl/orgsettings/auditmgr";
		}else if("virnodemgr".equalsIgnoreCase(action)) {
			return "/eacl/orgsettings/virnodemgr";
		}else if("extfieldmgr".equalsIgnoreCase(action)) {
			// type is checked with SecurityFunc.checkIdentifier before being exposed to the page
			// as a request attribute. A value that fails the check aborts the forward.
			String type = req.getParameter("type");
			SecurityFunc.checkIdentifier(null, type);
			req.setAttribute("type", type);
			return "/eacl/orgsettings/extfieldmgr";
		}
		return null;
	}
	
	// Builds one JSON object with the keys nodeSet, sortSet, SCSet, VirtualSet and isthirddb. For
	// example, two sort conditions yield sortSet [{"field":..,"method":..},{..}], in the order the
	// BaseConfig iterator returns them.
	private void doGetOrgSet(HttpServletRequest req, ClientResult result) {
		long start = System.currentTimeMillis();
		JSONObject config = new JSONObject();
		JSONObject settings = new JSONObject();
		settings.put("nodeIcon", baseconfig.getNodeIcon());
		settings.put("showText", baseconfig.getShowText());
		settings.put("fontColor", baseconfig.getFontColor());
		settings.put("userIcon", baseconfig.getUserIcon());
		settings.put("roleIcon", baseconfig.getRoleIcon());
		// Sends the default-search list with each name normalised to the org property's own
		// spelling; see getDefSearch.
		settings.put("defSearch", getDefSearch());
		config.put("nodeSet",settings);
		JSONArray sortset = new JSONArray();
		Iterator<SortCondition> it = baseconfig.getSortConditions();
		SortCondition sort = null;
		while (it.hasNext()) {
			sort = it.next();
			settings = new JSONObject();
			settings.put("field", sort.getField());
			settings.put("method", sort.getMethod());
			sortset.put(settings);
		}
		config.put("sortSet",sortset);
		settings = new JSONObject();
		// These three values come from OrgConfig, not BaseConfig, so saveorgset does not change
		// them.
		settings.put("isSC", getOrgConfig().isSlowchange());
		settings.put("freq", getOrgConfig().getFreq());
		settings.put("canModifyHistory", getOrgConfig().canModifyHistory());
		config.put("SCSet",settings);
		settings = new JSONObject();
		// Each element has the same keys that category2Json produces, so the client can treat
		// getorgSet and getvirtual entries alike.
		JSONArray virtualSet = new JSONArray();
		Iterator<Category> itcat = baseconfig.getCategorys();
		Category category = null;
		while (itcat.hasNext()) {
			category = (Category) itcat.next();
			settings = new JSONObject();
			settings.put("categoryField", category.getCategoryField());
			settings.put("categoryExp", category.getCategoryExp().toString());
			settings.put("codegroup", category.getCodegroup());
			settings.put("codes", category.getCodes());
			settings.put("enabled", category.isEnabled());
			settings.put("guid", category.getGuid());
			virtualSet.put(settings);
		}
		config.put("VirtualSet",virtualSet);
		config.put("isthirddb", getOrgConfig().isThirdDb());
		
		// Logging is opt-in. needlog defaults to false when it is absent or cannot be parsed, so
		// plain refreshes leave no log entry.
		if (StrFunc.parseBoolean(req.getParameter("needlog"), false)) {
			String cap = I18N.getString("com.mellavex.eacl.action.actionorgset.viewbasicset",
					"查看基本设置",
					I18N.getDefaultLocale(), null);
			loginfo(req, start, EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_VIEWBASICSET,
					cap, cap);
		}
		result.getWriter().write(config.toString());
	}


	// Null or empty settings are returned unchanged. Otherwise the comma-separated names are
	// matched against the org entity's properties ignoring case, and each match is replaced by the
	// property's real name; unknown names are kept. Example: "ORGNAME,xyz" with an org property
	// "orgName" gives "orgName,xyz".
	private String getDefSearch() {
		String defsea =  StrFunc.trimAll(baseconfig.getDefSearch());
		if(StrFunc.isNull(defsea)) return defsea;
		EntityInfoBean entityInfo = getEntityInfo("org");
		String[] defseas = defsea.split(",");
		for(int i=0;i<defseas.length;i++) {
			Property prop = entityInfo.getPropertyIgoreCase(defseas[i]);
			if(prop != null) {
				defseas[i] = prop.getName();
			}
		}
		return ArrayFunc.join(defseas, ",");
	}
	// Takes a snapshot of the editable values, locks, checks permission, applies the new values
	// and sort order, persists, and logs. Any exception restores the snapshot, logs an error and
	// is rethrown. The lock is released in finally.
	private void doSaveOrgSet(HttpServletRequest req) throws Exception {
		long start = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		
		//以下执行修改后,如果保存失败,用做数据回滚到上次保存之前
		String lastNodeIcon = baseconfig.getNodeIcon();
		String lastShowText = baseconfig.getShowText();
		String lastFontColor = baseconfig.getFontColor();
		String lastUserIcon = baseconfig.getUserIcon();
		String lastRoleIcon = baseconfig.getRoleIcon();
		// Restored through setSortConditions if any later step throws, because clearSortConditions
		// below empties the live list first.
		Map<String, SortCondition> lastSortCondition = baseconfig.getSortConditionsMap();
		
		// The lock is taken before the try, so if lock() itself throws, the finally block never
		// tries to unlock a lock that is not held.
		ResLockManager resLockManager = cluster.getResLockManager();
		resLockManager.lock("EACL$16$orgset",I18N.getString("com.mellavex.eacl.action.actionorgset.saveorgsetlock",
				"保存机构用户设置操作上锁"),
				login.getId());
		try{
			// The permission check runs inside the try. A denial therefore goes through the catch,
			// which restores the unchanged snapshot and writes an error log before rethrowing.
			checkorgset(req);
			baseconfig.setNodeIcon(SecurityFunc.filter(req.getParameter("nodeIcon")));
			baseconfig.setShowText(SecurityFunc.filter(req.getParameter("showText")));
			baseconfig.setFontColor(SecurityFunc.filter(req.getParameter("fontColor")));
			baseconfig.setUserIcon(SecurityFunc.filter(req.getParameter("userIcon")));
			baseconfig.setRoleIcon(SecurityFunc.filter(req.getParameter("roleIcon")));
			
			
			// The list is cleared before sortSet is validated. A missing sortSet throws with the
			// list already empty, and the catch puts the old conditions back.
			baseconfig.clearSortConditions();
			
			String sortSet =req.getParameter("sortSet");
			if(StrFunc.isNull(sortSet))
				 ExceptionHandler.throwRuntimeException(
						 "com.mellavex.eacl.action.actionorgset.sortsetisnull","排序依据不能为空！");
			// sortSet must be a JSON array of objects. For example,
			// [{"field":"code","method":"asc"}] adds one condition. A missing key becomes ""
			// through optString.
			JSONArray sortArray = new JSONArray(sortSet);
			SortCondition sortcon = null;
			JSONObject jsonObject = null;
			int length = sortArray.length();
			for(int i = 0; i < length;  i++){
				jsonObject = sortArray.getJSONObject(i);
				sortcon = new SortCondition(jsonObject.optString("field"),
						jsonObject.optString("method"));
				baseconfig.addSortCondition(sortcon);
			}
			
			// Runs only after every in-memory change has been applied, so a failure here still
			// leaves a complete set for the catch to replace.
			syncOrgBaseConfig(req);

			
			String cap = I18N.getString("com.mellavex.eacl.action.actionorgset.updatebasicset",
					"修改基本设置",
					I18N.getDefaultLocale(), null);
			loginfo(req, start, EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_EDITBASICSET,
					cap, cap);
		}catch(Exception e){
			//以下代码执行失败,则把刚才执行的修改数据进行回滚
			baseconfig.setNodeIcon(lastNodeIcon);
			baseconfig.setShowText(lastShowText);
			baseconfig.setFontColor(lastFontColor);
			baseconfig.setUserIcon(lastUserIcon);
			baseconfig.setRoleIcon(lastRoleIcon);
			baseconfig.setSortConditions(lastSortCondition);
			String cap = I18N.getString("com.mellavex.eacl.action.actionorgset.updatebasicsetfail",
					"修改基本设置失败",
					I18N.getDefaultLocale(), null);
			logerr(req, start, EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_EDITBASICSET,
					cap, e);
			throw e;
		}finally{
			resLockManager.unlock("EACL$16$orgset", login.getId());
		}
		
		
	}

	// Requires the MANAGE operation on the EACL$16$orgset resource. Otherwise it throws
	// PermissionDenyException, whose message carries the resource caption.
	private void checkorgset(HttpServletRequest req) {
		Login login = getLogin();
		PmChecker pmcheck = login.getPmChecker();
		ResourceId resource = ResourceUtil.getResource("EACL$16$orgset");
		if (!pmcheck.check(resource,
				ResourceOper.MANAGE.getOperId())) {
			throw new PermissionDenyException(
					I18N.getString("com.mellavex.eacl.action.actionorgset.permissiondenyhole",
							"您没有 \"{0}\" 完全控制权限",
							new Object[] { resource.getCaption() }));
		}
	}
	
	// Writes a JSON array with one category2Json object per category, in the order that
	// baseconfig.getCategorys() iterates them.
	private void doGetVirtual(HttpServletRequest req, ClientResult result) {
		long start = System.currentTimeMillis();
		JSONArray auditarr = new JSONArray();
		Iterator<Category> itcat = baseconfig.getCategorys();
		Category category = null;
		while(itcat.hasNext()){
			category = (Category)itcat.next();
			auditarr.put(category2Json(category));
		}
		
		if (StrFunc.parseBoolean(req.getParameter("needlog"), false)) {
			String caption = I18N.getString("com.mellavex.eacl.action.actionorgset.vieworgvir",
					"查看虚拟节点管理",
					I18N.getDefaultLocale(), null);
			loginfo(req, start, EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_VIEWVIRTUALORG,
					caption, caption);
		}
		result.getWriter().write(auditarr.toString());
	}

	// The expression is sent as its toString form. parseCategory builds a new Expression from that
	// same text when it is saved back.
	private JSONObject category2Json(Category category) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("categoryField", category.getCategoryField());
		json .put("categoryExp", category.getCategoryExp().toString());
		json .put("codegroup", category.getCodegroup());
		json.put("codes", category.getCodes());
		json.put("enabled", category.isEnabled());
		json.put("guid", category.getGuid());
		return json;
	}

	// oper must be add, update or delete. For delete, data is a comma-separated list of guids; for
	// add and update it is a JSON object. These checks run before the lock and the try, so a bad
	// parameter throws without an error log entry.
	private void doSaveVirtual(HttpServletRequest req, ClientResult result) throws Exception {
		long start = System.currentTimeMillis();
		String oper = req.getParameter("oper");
		String data = req.getParameter("data");
		// The filtered text is used for both the guid list and the JSON parse below.
		data = SecurityFunc.filter(data);
		if (StrFunc.isNull(oper)) {
			 ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.virtualoperisnull",
					 "虚拟节点的增加、删除和编辑操作不能为空！");
		}
		
		if (StrFunc.isNull(data)) {
			ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.virtualdataisnull",
					 "虚拟节点数据不能为空！");
		}
		
		if (!StrFunc.compareStr(oper,"delete")
				&& !StrFunc.compareStr(oper,"update")
				&& !StrFunc.compareStr(oper,"add")
				) {
			ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.virtualoperisillegal",
					 "虚拟节点的操作oper【{0}】不合法！",
					 new Object[] {oper});
		}
		
		String caption = "";
		String detail = "";
		Operation logoper = null;
		Category category = null;
		Login login = WebUtils.getLogin(req);
		
		// Restored with setCategorys in the catch, whichever of the three operations failed.
		Map<String, Category> lastCategory = baseconfig.getCategorysMap();
		
		ResLockManager resLockManager = cluster.getResLockManager();
		resLockManager.lock("EACL$16$orgset",I18N.getString("com.mellavex.eacl.action.actionorgset.savevirtuallock",
				"保存高级设置虚拟节点操作上锁"),
				login.getId());
		try{
			JSONObject jsonObject = null;
			// The first pass looks up every guid and throws on the first one that is missing,
			// before anything is removed. For example, "g1,g2" with g2 missing throws and leaves
			// g1 in place. Removal happens only after the permission check.
			if (StrFunc.compareStr(oper,"delete")) {	
				logoper = EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_DELVIRTUALORG;
				caption = I18N.getString("com.mellavex.eacl.action.actionorgset.delorgvir",
						"删除虚拟节点",
						I18N.getDefaultLocale(), null);
				String[] deleteguids = data.split(",");
				List<String> exps = new ArrayList<String>();
				for(int i=0;i<deleteguids.length;i++){
					Category deleteCategory = baseconfig.getCategory(deleteguids[i]);
					if(deleteCategory == null){
						ExceptionHandler.throwRuntimeException(
								 "com.mellavex.eacl.action.actionorgset.orgviridnotexist",
								 "虚拟节点id【{0}】不存在，该虚拟节点可能已被删除！",
								 new Object[]{deleteguids[i]});
					}
					// The expressions of the nodes being deleted are collected only for the log
					// detail.
					exps.add(deleteCategory.getCategoryExp().toString());
				}
				detail = I18N.getString("com.mellavex.eacl.action.actionorgset.delorgvirdetail",
						"删除虚拟节点：{0}",
						I18N.getDefaultLocale(), new Object[]{ArrayFunc.list2Str(exps, ",")});
				
				checkorgset(req);
				for(int i=0;i<deleteguids.length;i++){
					baseconfig.removeCategory(deleteguids[i]);
				}
			}else if (StrFunc.compareStr(oper,"update")) {
				logoper = EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_EDITVIRTUALORG;
				caption = I18N.getString("com.mellavex.eacl.action.actionorgset.editorgvir",
						"修改虚拟节点",
						I18N.getDefaultLocale(), null);
				// The log detail is built from the incoming categoryExp. The existing Category is
				// then looked up by guid and changed in place by parseCategory; its guid is not
				// changed.
				jsonObject = new JSONObject(data);
				detail = I18N.getString("com.mellavex.eacl.action.actionorgset.editorgvirdetail",
						"修改虚拟节点：{0}",
						I18N.getDefaultLocale(), new Object[]{jsonObject.optString("categoryExp")});
				
				checkorgset(req);
				String guid = jsonObject.optString("guid");
				Category item = baseconfig.getCategory(guid);
				if(item == null){
					ExceptionHandler.throwRuntimeException(
							 "com.mellavex.eacl.action.actionorgset.orgviridnotexist",
							 "虚拟节点id【{0}】不存在，该虚拟节点可能已被删除！",
							 new Object[]{guid});
				}
				parseCategory(item, jsonObject);
			}else if (StrFunc.compareStr(oper,"add")) {
				logoper = EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_ADDVIRTUALORG;
				caption = I18N.getString("com.mellavex.eacl.action.actionorgset.addorgvir",
						"添加虚拟节点",
						I18N.getDefaultLocale(), null);
				jsonObject = new JSONObject(data);
				detail = I18N.getString("com.mellavex.eacl.action.actionorgset.addorgvirdetail",
						"添加虚拟节点：{0}",
						I18N.getDefaultLocale(), new Object[]{jsonObject.optString("categoryExp")});
				
				checkorgset(req);
				// Only this branch leaves category non-null. So only add answers with the new
				// node's JSON, including its guid; update and delete answer with an empty body.
				category = parseCategory(null, jsonObject);
				baseconfig.addCategory(category);
			}
			
			syncOrgBaseConfig(req);
			
			loginfo(req, start, logoper, caption, detail);
			if(category != null){
				result.getWriter().write(category2Json(category).toString());
			}else{
				result.getWriter().write("");
			}
		}catch(Exception e){
			//以下代码执行失败,则把刚才执行的修改数据进行回滚
			baseconfig.setCategorys(lastCategory);
			// logoper and caption are already set, because oper was validated against these same
			// three values before the try.
			if (StrFunc.compareStr(oper,"delete")) {
				caption = I18N.getString("com.mellavex.eacl.action.actionorgset.delorgvirfail",
						"删除虚拟节点失败",
						I18N.getDefaultLocale(), null);
			}else if (StrFunc.compareStr(oper,"update")) {
				caption = I18N.getString("com.mellavex.eacl.action.actionorgset.editorgvirfail",
						"修改虚拟节点失败",
						I18N.getDefaultLocale(), null);
			}else if (StrFunc.compareStr(oper,"add")) {
				caption = I18N.getString("com.mellavex.eacl.action.actionorgset.addorgvirfail",
						"添加虚拟节点失败",
						I18N.getDefaultLocale(), null);
			}
			
			logerr(req, start, logoper, caption, e);
			throw e;
		}finally{
			resLockManager.unlock("EACL$16$orgset", login.getId());
		}
	}
	
	

	// The expression is compiled with OrgAuditor.compile, and any failure is rethrown under the
	// "fatherwrong" message key. enabled is read through optString, so both "true" and the JSON
	// boolean true parse as true, and a missing key yields "", which goes to parseBoolean with the
	// default false. With a null argument a new Category is returned; otherwise the given one is
	// changed and returned.
	private Category parseCategory(Category category, JSONObject json){
		Expression exp = new Expression(json.optString("categoryExp"));
		try{
			OrgAuditor.compile(exp);
		}catch (Exception e) {
			ExceptionHandler.rethrowRuntimeException(e, "com.mellavex.eacl.action.actionorgset.fatherwrong", "父节点匹配公式不正确");
		}
		String field = json.optString("categoryField");
		String codegroup = json.optString("codegroup");
		String codes = json.optString("codes");
		boolean enabled = StrFunc.parseBoolean(json.optString("enabled"),false);
		if(category == null){
			return new Category(enabled, exp, field, codegroup, codes);
		}else{
			category.setCategoryExp(exp);
			category.setCategoryField(field);
			category.setCodegroup(codegroup);
			category.setCodes(codes);
			category.setEnabled(enabled);
			return category;
		}
	}
	
	// getEntityInfo accepts only "org" or "user". The edit is applied to the live entity
	// definition first. The cluster lock is then held only around the table repair and mapping
	// save. If that sync fails, the factory is re-initialised and a localised error is rethrown.
	private void doSaveExtField(HttpServletRequest req) {
		long start = System.currentTimeMillis();
		String type = req.getParameter("type");
		SecurityFunc.checkXSSParam(type);
		
		EntityInfoBean entityinfo = getEntityInfo(type);
		String oper = req.getParameter("oper");
		String data = req.getParameter("data");
		if (StrFunc.isNull(oper)) {
			 ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgset.fieldoperisnull",
					 "保存扩展字段的添加、编辑和删除操作不能为空！");
		}
		if (StrFunc.isNull(data)) {
			 ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgset.fielddataisnull",
					 "保存扩展字段的数据不能为空！");
		}
		if (!StrFunc.compareStr(oper,"delete")
				&& !StrFunc.compareStr(oper,"update")
				&& !StrFunc.compareStr(oper,"add")
				) {
			 ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgset.fieldoperisillegal",
					 "保存扩展字段的参数oper【{0}】不合法！",
					 new Object[]{oper});
		}
		
		String caption = null;
		String detail = null;
		Operation logoper = null;
		String opername = null;
		Login login = WebUtils.getLogin(req);
		try{
			// isorg only chooses between the org and user captions and log operation codes.
			// getEntityInfo has already rejected any other type.
			boolean isorg = StrFunc.compareStr(type, "org");
			if (StrFunc.compareStr(oper,"delete")) {
				caption = isorg ?   I18N.getString("com.mellavex.eacl.action.actionorgset.delorgfield",
						"删除机构字段",
						I18N.getDefaultLocale(), null) 
						: I18N.getString("com.mellavex.eacl.action.actionorgset.deluserfield",
								"删除用户字段",
								I18N.getDefaultLocale(), null);
				logoper = isorg ?  EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_DELORGFIELD : EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_DELUSERFIELD;
				
				// data is a comma-separated list of property names, each matched ignoring case.
				// System fields are skipped. For example, "ext1,ORGID", where ORGID is a system
				// field, removes only ext1. A name with no matching property is still passed to
				// removeProperty as given.
				String[] deleteprops = data.split(",");
				List<String> exps = new ArrayList<String>();
				for(int i=0;i<deleteprops.length;i++){
					exps.add(deleteprops[i]);
				}
				checkorgset(req);
				for(int i=0;i<deleteprops.length;i++){
					PropertyBeanAbs property = (PropertyBeanAbs)entityinfo.getPropertyIgoreCase(deleteprops[i]);
					if(property == null || !property.isSysfield()){
						entityinfo.removeProperty(deleteprops[i]);
					}
				}
				detail=caption+I18N.getString("ES.COMMON.COLON","：")+ArrayFunc.list2Str(exps, ',');
				opername = I18N.getString("ES.COMMON.DELETE","删除");
			}else if (StrFunc.compareStr(oper,"update")) {
				caption = isorg ?  I18N.getString("com.mellavex.eacl.action.actionorgset.updateorgfield",
						"修改机构字段",
						I18N.getDefaultLocale(), null) 
						:  I18N.getString("com.mellavex.eacl.action.actionorgset.updateuserfield",
								"修改用户字段",
								I18N.getDefaultLocale(), null);
				logoper = isorg ?  EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_EDITORGFIELD : EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_EDITUSERFIELD;
				
				// The property is matched by name ignoring case. parseProperty keeps its existing
				// name, because it only sets a name when the property has none.
				JSONObject jsonObject = new JSONObject(data);
				Property property =  entityinfo.getPropertyIgoreCase(jsonObject.optString("name"));
				detail =caption+I18N.getString("ES.COMMON.COLON","：")+property.getFieldName();
				checkorgset(req);
				parseProperty((PropertyBeanAbs) property, jsonObject);
				opername = I18N.getString("ES.COMMON.MODIFY","修改");
			}else if (StrFunc.compareStr(oper,"add")) {
				caption = isorg ?   I18N.getString("com.mellavex.eacl.action.actionorgset.addorgfield",
						"添加机构字段",
						I18N.getDefaultLocale(), null) 
						:  I18N.getString("com.mellavex.eacl.action.actionorgset.adduserfield",
								"添加用户字段",
								I18N.getDefaultLocale(), null);
				logoper = isorg ?  EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_ADDORGFIELD : EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_ADDUSERFIELD;
				// The new name passes every checkFiledName rule before a fresh OrgProperty or
				// UserProperty is created. The column name is then set equal to the property name.
				JSONObject jsonObject = new JSONObject(data);
				String name = jsonObject.optString("name");
				detail = caption+I18N.getString("ES.COMMON.COLON","：",I18N.getDefaultLocale(), null)+name;
				checkorgset(req);
				checkFiledName(name, entityinfo);
				PropertyBeanAbs property = getPropertyByType(type);
				parseProperty(property, jsonObject);
				property.setFieldName(name);
				entityinfo.addProperty(property);
				opername = I18N.getString("ES.COMMON.ADD","添加");
			}
			// The lock covers only the sync below, not the in-memory edit above it. It is released
			// in the finally block of whichever branch runs.
			ResLockManager resLockManager = cluster.getResLockManager();
			resLockManager.lock("EACL$16$orgset",I18N.getString("com.mellavex.eacl.action.actionorgset.saveextfieldlock",
					"保存高级设置扩展字段操作上锁"),
					login.getId());
			if(entityinfo instanceof OrgEntityInfoBean){
				try{
					syncOrgFields(req);
				}catch(Exception e){
					userorgservice.reInit();//避免oservice和对应的实体不同步，需要重新初始化。
					JSONObject jsonObject = new JSONObject(data);
					// nullable defaults to "true". So only a request that explicitly turns off
					// "allow empty" gets the message about existing organisations; other failures
					// get the generic "{0}字段失败" message with the operation name.
					String nullable = jsonObject.optString("nullable", "true");
					if(!StrFunc.parseBoolean(nullable, true)){
						ExceptionHandler.rethrowRuntimeException(e, "com.mellavex.eacl.action.actionorgset.existorgnotcancelallowempty",
							"已经存在机构，不能取消\"允许为空\"");
					}
					ExceptionHandler.rethrowRuntimeException(e, "com.mellavex.eacl.action.actionorgset.fieldfail"
							,"{0}字段失败",new Object[]{opername});
				}finally{
					resLockManager.unlock("EACL$16$orgset", login.getId());
				}
			}else if(entityinfo instanceof UserEntityInfoBean){
				try{
					syncUserFields(req);
				}catch(Exception e){
					userorgservice.reInit();//避免oservice和对应的实体不同步，需要重新初始化。
					ExceptionHandler.rethrowRuntimeException(e, "com.mellavex.eacl.action.actionorgset.fieldfail"
							,"{0}字段失败",new Object[]{opername});
				}finally{
					resLockManager.unlock("EACL$16$orgset", login.getId());
				}
			}
			// The success entry is written only after the sync has completed.
			loginfo(req, start, logoper, caption, detail);
		}catch(Exception e){
			// The caption chosen above is wrapped into "{0}失败" for the error log. It is still null
			// if the failure happened before a branch set it.
			caption = I18N.getString("com.mellavex.eacl.action.actionorgset.failsuff","{0}失败"
					,I18N.getDefaultLocale(), new Object[]{caption});
			logerr(req, start, logoper, caption, e);
			throw e;
		}
	}

	// Persists BaseConfig, clears the org service cache and, in a cluster, syncs the "baseconfig"
	// resource.
	private void syncOrgBaseConfig(HttpServletRequest req) throws Exception{
		try{
			baseconfig.saveBaseConfig();
			userorgservice.getOrgService().cleanCache();
			if(cluster.isCluster()){
				cluster.syncResource("EACL", "", "baseconfig", null);
			}
		}catch(Exception e){
			throw e;
		}
	}
	
	// Repairs the org table first, then writes the entity definition to the stream from
	// OrgConfig.getOrgMapping(). The stream is closed even if saveTo throws. The cache is then
	// cleared, and in a cluster "orgfield" is synced.
	private void syncOrgFields(HttpServletRequest req) throws Exception{
		OrgService oService = userorgservice.getOrgService();
		oService.repairTable();
		OutputStream stm = getOrgConfig().getOrgMapping();
		try{
			oService.getEntityInfo().saveTo(stm);
		}finally{
			stm.close();
		}
		oService.cleanCache();
		if(cluster.isCluster()){
			cluster.syncResource("EACL", "", "orgfield", null);
		}
	}
	// Follows the same steps as syncOrgFields for users, but writes to the VFS file named by
	// OrgConst.getUserMapping() and syncs "userfield".
	private void syncUserFields(HttpServletRequest req) throws Exception{
		UserService uService = userorgservice.getUserService();
		uService.repairTable();
		String userMapping = OrgConst.getUserMapping();
		VfsFile2 file = VfsHelper.getVfsFile(userMapping);
		OutputStream stm = file.getOutputStream();
		try{
			uService.getEntityInfo().saveTo(stm);
		}finally{
			stm.close();
		}
		uService.cleanCache();
		if(cluster.isCluster()){
			cluster.syncResource("EACL", "", "userfield", null);
		}
	}
	
	// Persists all audit items and, in a cluster, syncs "orgaudit". Both audit write paths reach
	// this method.
	private void syncOrgAudit(HttpServletRequest req) throws Exception{
		auditmgr.save();
		if(cluster.isCluster()){
			cluster.syncResource("EACL", "", "orgaudit", null);
		}
	}
	
	// Returns a new, empty property whose class matches the entity type. Any type other than "org"
	// or "user" throws IllegalParameterException.
	private PropertyBeanAbs getPropertyByType(String type){
		if(StrFunc.compareStr(type, "org")){
			return new OrgProperty();
		}else if(StrFunc.compareStr(type, "user")){
			return new UserProperty();
		}else{
			throw new IllegalParameterException(
					I18N.getString("com.mellavex.eacl.action.actionorgset.illegalparameter",
							 "参数类型不正确"));
		}
	}

	// Checks run in this order: the name is non-empty, it does not clash with an existing property
	// name (ignoring case) or column name (in upper case), it is not in SqlFunc.KEYWORDS, it
	// passes checkIdentifier, and it starts with a letter; for org fields it also must not clash
	// with the slow-change date fields. For example, "Code" is rejected when a property "code"
	// exists.
	private void checkFiledName(String name, EntityInfoBean entityinfo) {
		if(StrFunc.isNull(name)){
			ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.namenotnull",
					 "字段名不能为空");
		}
		if(entityinfo.getPropertyIgoreCase(name) != null 
				|| entityinfo.getPropertyByField(name.toUpperCase()) != null){
			ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.namenotsame",
					 "字段名\"{0}\"不能重复，请重新输入",
					 new Object[]{name});
		}
		if(ArrayFunc.find(SqlFunc.KEYWORDS, name) > -1){
			ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.nameiskey",
					 "字段名\"{0}\"是数据库关键字，请重新输入",
					 new Object[]{name});
		}
		try {
			SecurityFunc.checkIdentifier(null, name);
		} catch (Exception e) {
			ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.nameillegal",
					 "字段名\"{0}\"不合法，需以字母开头，由字母数字下划线组成，请重新输入",
					 new Object[]{name});
		}
		// charAt(0) cannot go out of range here, because an empty name was rejected by the first
		// check.
		char first = name.charAt(0);
		boolean isabc = StrFunc.isABC_xyz(first);
		if (!isabc) {
			ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.nameillegal",
					 "字段名\"{0}\"不合法，需以字母开头，由字母数字下划线组成，请重新输入",
					 new Object[]{name});
		}
		if (entityinfo instanceof OrgEntityInfoBean) {
			//字段名不能与缓慢变化的起止日期字段重复
			OrgEntityInfoBean scOrgEntityInfo = OrgUtil.getSCOrgEntityInfo();
			String fromfield = scOrgEntityInfo.getProperty("fromdate").getFieldName();
			String tofield = scOrgEntityInfo.getProperty("todate").getFieldName();
			if(name.equalsIgnoreCase(fromfield)
					||name.equalsIgnoreCase(tofield)
					||name.equalsIgnoreCase("fromdate")
					||name.equalsIgnoreCase("todate")){
				ExceptionHandler.throwRuntimeException(
						 "com.mellavex.eacl.action.actionorgset.namenotfromfiled",
						 "字段名\"{0}\"不能与系统字段重复，请重新输入",
						 new Object[]{name});
			}
		}
	}
	
	// Copies the client's field form onto the property and returns the same instance. The property
	// name is set only while the property has none, so an update cannot rename it.
	private PropertyBeanAbs parseProperty(PropertyBeanAbs property, JSONObject propData) {
		if (StrFunc.isNull(property.getName())) {
			String name = propData.optString("name");
			if (StrFunc.isNull(name)) {
				ExceptionHandler.throwRuntimeException(
						 "com.mellavex.eacl.action.actionorgset.parameterisnull",
						 "字段的属性名不能为空");
			}
			property.setName(name);
		}
		property.setCaptionKey(propData.optString("captionkey"));
		property.setCaption(propData.optString("caption"));
		
		// type must be non-empty, because charAt(0) on an empty string throws
		// StringIndexOutOfBoundsException.
		char type = propData.optString("type").charAt(0);
		property.setType(type);
		if (type == 'N' || type == 'C') {
			property.setLength(StrFunc.str2int(propData.optString("length"), 20));
			if (type == 'N') {
				property.setScale(StrFunc.str2int(propData.optString("scale"), 0));
			}
		}else if(type == 'I'){
			property.setLength(10);
		}
		// The client sends ishide, so visible is its negation. parseProp2Json inverts it again
		// when sending the field back.
		property.setVisible(!StrFunc.parseBoolean(propData.optString("ishide"), false));
		property.setNullable(StrFunc.parseBoolean(propData.optString("nullable"), false));
		property.setCanModify(StrFunc.parseBoolean(propData.optString("canModify"), false));
		property.setDescription(propData.optString("description"));
		property.setDefaultValue(new Expression(propData.optString("defaultValue")));
		String codename = propData.optString("codeName");
		// Code-list settings are stored only for type C with a code name. inputMode is kept as "1"
		// or "0", which parseProp2Json turns back into a boolean.
		if (type == 'C' && !StrFunc.isNull(codename)) {
			property.setCodeName(codename);
			property.setOnlyAcceptLeaf(StrFunc.parseBoolean(propData.optString("onlyAcceptLeaf"), false));
			property.setDisplayformat(propData.optString("displayformat"));
			property.setInputMode(StrFunc.parseBoolean(propData.optString("inputMode"), false)?"1":"0");
			property.setUpCode(new Expression(propData.optString("upcode")));
		}else{
			property.setCodeName("");//清空以前的数据
		}
		// Only org fields carry the slow-change flag. For user fields the isslowchange key is
		// ignored.
		if (property instanceof OrgProperty) {
			((OrgProperty) property).setSlowchange(StrFunc.parseBoolean(propData.optString("isslowchange"), false));
		}
		return property;
	}

	// Reads the org or user field list. The needlog caption and operation code are picked by
	// whether type is "org"; any other accepted type gets the user ones.
	private void doGetExtField(HttpServletRequest req, ClientResult result) {
		long start = System.currentTimeMillis();
		String type = req.getParameter("type");
		SecurityFunc.checkXSSParam(type);
		EntityInfoBean entityinfo = getEntityInfo(type);
		JSONArray fieldsarr = parseFields(entityinfo);
		
		if (StrFunc.parseBoolean(req.getParameter("needlog"), false)) {
			if (StrFunc.compareStr(type, "org")) {
				String caption = I18N.getString("com.mellavex.eacl.action.actionorgset.vieworgfield",
						"查看机构字段管理",
						I18N.getDefaultLocale(), null);
				loginfo(req, start, EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_VIEWORGFIELD,
						caption, caption);
			} else {
				String caption = I18N.getString("com.mellavex.eacl.action.actionorgset.viewuserfield",
						"查看用户字段管理",
						I18N.getDefaultLocale(), null);
				loginfo(req, start, EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_VIEWUSERFIELD,
						caption, caption);
			}
		}
		
		result.getWriter().write(fieldsarr.toString());
	}

	// Properties with an empty caption are skipped, so they never appear in the field manager.
	// Every property is cast to PropertyBeanAbs.
	private JSONArray parseFields(EntityInfoBean entity){
		@SuppressWarnings("unchecked")
		List<Property> fields = entity.getProperties();
		int length = fields.size();
		PropertyBeanAbs field = null;
		JSONArray fieldsarr = new JSONArray();
		for(int i=0; i<length; i++){
			field = (PropertyBeanAbs)fields.get(i);
			if(StrFunc.isNull(field.getCaption()))
				continue;
			fieldsarr.put(parseProp2Json(field));
		}
		return fieldsarr;
	}
	
	// Produces the JSON shape that parseProperty reads back. The password field also carries the
	// current password length, content and strength rules, so the page can enforce them.
	private JSONObject parseProp2Json(PropertyBeanAbs field) throws JSONException{
		JSONObject fieldinfo = new JSONObject();
		String name = field.getName();
		if (StrFunc.compareStr(name, "password")) {
			UserPwdSecurity userPwdSec = userpwdsecuritymgr.getCurrentpwd();
			fieldinfo.put("_pwdlength", userPwdSec.getPwdlength());
			fieldinfo.put("_pwdcontent", userPwdSec.getPwdcontent());
			fieldinfo.put("checkGrade", userPwdSec.getPwdstrength());
		}
		fieldinfo.put("name", name);
		fieldinfo.put("field", field.getFieldName());
		String captionKey = field.getCaptionKey();
		if(!StrFunc.isNull(captionKey)){
			// With a caption key, the localised text is sent and the stored caption is used only
			// as the fallback. The raw key is sent as well, so that a save keeps it.
			fieldinfo.put("caption", I18N.getString(captionKey, field.getCaption()));
		}else{
			fieldinfo.put("caption", field.getCaption());
		}
		fieldinfo.put("captionkey", captionKey);
		char type = field.getType();
		fieldinfo.put("type", StrFunc.strOfchar(type, 1));
		if (type == 'N' || type == 'C') {
			fieldinfo.put("length", field.length());
			if (type == 'N') {
				fieldinfo.put("scale", field.getScale());
			}
		}else{
			// Types other than N and C send an empty length, including I, whose stored length is
			// fixed at 10.
			fieldinfo.put("length", "");
		}
		fieldinfo.put("ishide", !field.isVisible());
		fieldinfo.put("nullable", field.isNullable());
		fieldinfo.put("isSysfield", field.isSysfield());
		String codeName = field.getCodeName();
		if (!StrFunc.isNull(codeName)) {
			fieldinfo.put("codeName", codeName);
			fieldinfo.put("onlyAcceptLeaf", field.isOnlyAcceptLeaf());
			fieldinfo.put("displayformat", field.getDisplayformat());
			fieldinfo.put("inputMode", StrFunc.compareStr("1", field.getInputMode()));
			fieldinfo.put("upcode", field.getUpCode());
		}
	    fieldinfo.put("canModify", field.isCanModify());
	    if(field instanceof OrgProperty){
	    	fieldinfo.put("isslowchange", ((OrgProperty)field).isSlowchange());
	    }
		fieldinfo.put("description", field.getDescription());
		fieldinfo.put("defaultValue", field.getDefaultValue());
		return fieldinfo;
	}

	
	// An empty type returns both groups. "logic" or "reasonable" returns only that group, and any
	// other value throws. For example, type=logic gives {"logic":[...]} with no "reasonable" key.
	private void doGetAudit(HttpServletRequest req, ClientResult result) {
		long start = System.currentTimeMillis();
		String type = req.getParameter("type");
		SecurityFunc.checkXSSParam(type);
		
		JSONObject allitems = new JSONObject();
		if(!StrFunc.isNull(type) && !StrFunc.compareStr(type, "logic") && !StrFunc.compareStr(type, "reasonable")){
			ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.orgauditoperisillegal",
					 "获取审核公式的类型type【{0}】不合法！",
					 new Object[]{type});
		}
		
		if(StrFunc.isNull(type) || StrFunc.compareStr(type, "logic")){
			OrgAuditItem[] auditItems = auditmgr.getAuditItemByType("logic");
			JSONArray auditarr = new JSONArray();
			for (int i = 0; i < auditItems.length; i++) {
				auditarr.put(audititem2Json(auditItems[i]));
			}
			allitems.put("logic", auditarr);
		}
		
		if(StrFunc.isNull(type) || StrFunc.compareStr(type, "reasonable")){
			OrgAuditItem[] auditItems = auditmgr.getAuditItemByType("reasonable");
			JSONArray auditarr = new JSONArray();
			for (int i = 0; i < auditItems.length; i++) {
				auditarr.put(audititem2Json(auditItems[i]));
			}
			allitems.put("reasonable", auditarr);
		}
		
		if (StrFunc.parseBoolean(req.getParameter("needlog"), false)) {
			String caption = I18N.getString("com.mellavex.eacl.action.actionorgset.vieworgaudit",
					"查看机构审核公式管理",
					I18N.getDefaultLocale(), null);
			loginfo(req, start, EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_VIEWORGAUDIT,
					caption, caption);
		}
		result.getWriter().write(allitems.toString());
	}
	
	// The formula is sent as its toString text. parseAuditItem rebuilds an Expression from that
	// text on save.
	private JSONObject audititem2Json(OrgAuditItem item) throws JSONException {
		JSONObject audit = new JSONObject();
		audit.put("desc", item.getDesc());
		audit.put("type", item.getType());
		audit.put("guid", item.getGuid());
		audit.put("exp", item.getExp().toString());
		audit.put("enable", item.isEnable());
		return audit;
	}
	
	// Has the same add, update and delete protocol as doSaveVirtual, with data read through
	// SecurityFunc.checkXSSParam. Here the lock is taken before the item map is captured for
	// rollback. Only add answers with the new item's JSON.
	private void doSaveAudit(HttpServletRequest req, ClientResult result) throws Exception {
		long start = System.currentTimeMillis();
		String oper = req.getParameter("oper");
		String data = SecurityFunc.checkXSSParam(req,"data");
		if (StrFunc.isNull(oper)) {
			 ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.saveauditoperisnull",
					 "保存审核属性的添加、删除和修改操作不能为空！");
		}
		if (StrFunc.isNull(data)) {
			ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.saveauditdataisnull",
					 "保存审核属性的数据不能为空！");
		}
		if (!StrFunc.compareStr(oper,"delete")
				&& !StrFunc.compareStr(oper,"update")
				&& !StrFunc.compareStr(oper,"add")
				) {
			ExceptionHandler.throwRuntimeException(
					 "com.mellavex.eacl.action.actionorgset.saveauditoperisillegal",
					 "保存审核属性的操作【{0}】不合法！",
					 new Object[]{oper});
		}
		
		String caption = null;
		String detail = null;
		Operation logoper = null;
		OrgAuditItem audit = null;
		Login login = WebUtils.getLogin(req);
		ResLockManager resLockManager = cluster.getResLockManager();
		resLockManager.lock("EACL$16$orgset",I18N.getString("com.mellavex.eacl.action.actionorgset.saveauditlock",
				"保存高级设置审核属性操作上锁"),
				login.getId());
		Map<String, OrgAuditItem> lastAuditItems = auditmgr.getAuditItemsMap();
		try{
			JSONObject jsonObject = null;
			if (StrFunc.compareStr(oper,"delete")) {
				caption = I18N.getString("com.mellavex.eacl.action.actionorgset.delorgaudit",
						"删除机构审核公式",
						I18N.getDefaultLocale(), null);
				logoper = EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_DELORGAUDIT;
				// Every guid is resolved before any removal, so one unknown guid aborts the delete
				// with nothing removed.
				String[] deleteguids = data.split(",");
				List<String> exps = new ArrayList<String>();
				OrgAuditItem item=null;
				for(int i=0;i<deleteguids.length;i++){
					item = auditmgr.getItem(deleteguids[i]);
					if(item == null){
						ExceptionHandler.throwRuntimeException(
								 "com.mellavex.eacl.action.actionorgset.orgauditisnotexist",
								 "机构审核公式id【{0}】不存在，该机构审核公式可能已被删除！",
								 new Object[]{deleteguids[i]});
					}
					exps.add(item.getExp().toString());
				}
				detail=caption+I18N.getString("ES.COMMON.COLON","：",I18N.getDefaultLocale(),null)+ArrayFunc.list2Str(exps, ',');
				checkorgset(req);
				for(int i=0;i<deleteguids.length;i++){
					auditmgr.remove(deleteguids[i]);
				}
			}else if (StrFunc.compareStr(oper,"update")) {
				caption = I18N.getString("com.mellavex.eacl.action.actionorgset.editorgaudit",
						"修改机构审核公式",
						I18N.getDefaultLocale(), null);
				logoper = EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_EDITORGAUDIT;
				jsonObject = new JSONObject(data);
				// The item is looked up by guid and then changed in place by parseAuditItem, which
				// keeps the guid unchanged.
				OrgAuditItem audititem = auditmgr.getItem(jsonObject.optString("guid"));
				detail=caption+I18N.getString("ES.COMMON.COLON","：",I18N.getDefaultLocale(),null)+audititem.getExp().toString();
				checkorgset(req);
				parseAuditItem(audititem, jsonObject);
			}else if (StrFunc.compareStr(oper,"add")) {
				caption = I18N.getString("com.mellavex.eacl.action.actionorgset.addorgaudit",
						"添加机构审核公式",
						I18N.getDefaultLocale(), null);
				logoper = EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_ADDORGAUDIT;
				jsonObject = new JSONObject(data);
				detail=caption+I18N.getString("ES.COMMON.COLON","：",I18N.getDefaultLocale(),null)+jsonObject.optString("exp");
				checkorgset(req);
				audit = parseAuditItem(null, jsonObject);
				auditmgr.addItem(audit);
			}
			syncOrgAudit(req);
			loginfo(req, start, logoper, caption, detail);
			if(audit != null){
				result.getWriter().write(audititem2Json(audit).toString());
			}else{
				result.getWriter().write("");
			}
		}catch(Exception e){
			//以下代码执行失败,则把刚才执行的修改数据进行回滚
			auditmgr.setAuditItems(lastAuditItems);
			caption = I18N.getString("com.mellavex.eacl.action.actionorgset.failsuff","{0}失败",
					I18N.getDefaultLocale(), new Object[]{caption});
			logerr(req, start, logoper, caption, e);
			throw e;
		}finally{
			resLockManager.unlock("EACL$16$orgset", login.getId());
		}
	}

	// enable is parsed from optString with the default false. Only enabled formulas are compiled,
	// so a disabled formula with an invalid expression is still saved. A null item produces a new
	// OrgAuditItem; otherwise the given item is changed and returned.
	private OrgAuditItem parseAuditItem(OrgAuditItem item, JSONObject json){
		String desc = json.optString("desc");
		String type = json.optString("type");
		boolean enable = StrFunc.parseBoolean(json.optString("enable"), false);
		Expression exp = new Expression(json.optString("exp"));
		if(enable){
			OrgAuditor.compile(exp);//只有启用时才检查
		}
		if(item == null){
			return new OrgAuditItem(exp, desc, type, enable);
		}else{
			item.setDesc(desc);
			item.setExp(exp);
			item.setType(type);
			item.setEnable(enable);
			return item;
		}
	}
	
	// Answers with plain text, not JSON: one dimension name per line, joined with CRLF. No log
	// entry is written.
	private void doGetCodeGroups(HttpServletRequest req, ClientResult result) {
		List<String> codenames = new ArrayList<String>();
		IDimensionDefine[] dimensionDefines = serverdimensionmgr.getDimensionDefines();
		for(int i=0;i<dimensionDefines.length;i++){
			codenames.add(dimensionDefines[i].getName());
		}
		result.getWriter().write(ArrayFunc.array2Str(codenames.toArray(new String[codenames.size()]), "\r\n"));
	}
	
	// pwdsecs lists every defined level in manager order, and currentsec is the active setting,
	// each in its own save2Json form.
	private void doGetPwdSecurity(HttpServletRequest req, ClientResult result) throws JSONException {
		long start = System.currentTimeMillis();
		List<UserPwdSecurity> pwdsecs = userpwdsecuritymgr.getPwdsecs();
		UserPwdSecurity pwdsec = null;
		JSONArray arr = new JSONArray();
		for(int i=0;i<pwdsecs.size();i++){
			pwdsec = pwdsecs.get(i);
			arr.put(pwdsec.save2Json());
		}
		JSONObject json = new JSONObject();
		json.put("pwdsecs", arr);
		json.put("currentsec", userpwdsecuritymgr.getCurrentpwd().save2Json());
		
		if (StrFunc.parseBoolean(req.getParameter("needlog"), false)) {
			String caption = I18N.getString("com.mellavex.eacl.action.actionorgset.viewuserpws",
					"查看密码安全设置",
					I18N.getDefaultLocale(), null);
			loginfo(req, start, EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_VIEWUSERPWDSECURITY,
					caption, caption);
		}
		
		result.getWriter().write(json.toString());
	}

	// The permission check runs before the try, so a denial is not logged here. The level is
	// chosen by the strength value in data. Only setting the current level and saving it to the
	// VFS run under the lock; a failure there restores the previous level and re-initialises the
	// manager.
	private void doSavePwdSecurity(HttpServletRequest req, ClientResult result) throws Exception {
		long start = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		checkorgset(req);
		try{
			String data = SecurityFunc.filter(req.getParameter("data"));
			if(StrFunc.isNull(data)){
				ExceptionHandler.throwRuntimeException(
						 "com.mellavex.eacl.action.actionorgset.savepwddataisnull",
						 "设置密码安全等级参数不能为空！");
			}
			JSONObject json = new JSONObject(data);
			// A missing strength key yields 0, which is passed to getPwdSecByStrength.
			int length = json.optInt(UserPwdSecurity.PROP_PW0DSTRENGTH, 0);
			UserPwdSecurity pwdsec = userpwdsecuritymgr.getPwdSecByStrength(length);
			
			UserPwdSecurity lastCurrentpwd = userpwdsecuritymgr.getCurrentpwd();
			
			// The selected preset level and a new UserPwdSecurity object are both loaded from the
			// same JSON. Only the new object becomes current, while the preset supplies the
			// caption for the log detail.
			pwdsec.load(json, false);
			UserPwdSecurity currentpwd = new UserPwdSecurity();
			currentpwd.load(json, false);
			
			ResLockManager resLockManager = cluster.getResLockManager();
			resLockManager.lock("EACL$16$orgset",I18N.getString("com.mellavex.eacl.action.actionorgset.savepwdsecuritylock",
					"保存高级设置密码安全等级操作上锁"),
					login.getId());
			try{
				userpwdsecuritymgr.setCurrentpwd(currentpwd);
				userpwdsecuritymgr.save2Vfs();
			}catch (Exception e) {
				//以下代码执行失败,则把刚才执行的修改数据进行回滚
				userpwdsecuritymgr.setCurrentpwd(lastCurrentpwd);
				
				userpwdsecuritymgr.reInit();
				//抛出异常
				throw e;
			}finally{
				resLockManager.unlock("EACL$16$orgset", login.getId());
			}
			
			// The cluster sync runs after the lock is released and only when the local save
			// succeeded.
			if(cluster.isCluster()){
				cluster.syncResource("EACL", "", "userpw0dsecuritymgr", null);
			}
			
			String caption = I18N.getString("com.mellavex.eacl.action.actionorgset.edituserpws",
					"修改密码安全设置",
					I18N.getDefaultLocale(), null);
			String detail = I18N.getString("com.mellavex.eacl.action.actionorgset.edituserpwstype",
					"修改密码安全设置等级为{0}",
					I18N.getDefaultLocale(), new Object[]{pwdsec.getCaption()});
			loginfo(req, start, EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_EDITUSERPWDSECURITY,
					caption, detail);
			result.getWriter().print("");
		}catch (Exception e) {
			String caption = I18N.getString("com.mellavex.eacl.action.actionorgset.edituserpwsfail",
					"修改密码安全设置失败",
					I18N.getDefaultLocale(), null);
			logerr(req, start, EaclOrgSettingModuleOperationRegistory.EaclOrgSettingLogOperation.OP_EDITUSERPWDSECURITY,
					caption, e);
			throw e;
		}
	}
	
	// Maps "org" and "user" to the live entity definitions of their services. Any other value,
	// including null, throws IllegalParameterException.
	private EntityInfoBean getEntityInfo(String type) {
		if (StrFunc.compareStr(type, "org")) {
			return userorgservice.getOrgService().getEntityInfo();
		} else if (StrFunc.compareStr(type, "user")) {
			return userorgservice.getUserService().getEntityInfo();
		} else {
			throw new IllegalParameterException(I18N.getString(
							"com.mellavex.eacl.action.actionorgset.illegalparameter",
							"参数类型不正确"));
		}
	}

	// Writes an info entry whose resource id and resource caption (in the default locale) are
	// always those of EACL$16$orgset. start is the handler's entry time.
	@SuppressWarnings("deprecation")
	private void loginfo(HttpServletRequest req, long start, Operation oper, String desc, String detail) {
		logService.create()
		.start(start)
		.op(oper)
		.rid("EACL$16$orgset")
		.rname(ResourceUtil.getResource("EACL$16$orgset").getCaption(
				I18N.getDefaultLocale()))
		.desc(desc)
		.detail(detail)
		.info()
		.end()
		.add();
	}

	// Same entry as loginfo, but it carries the exception instead of a detail text and is written
	// at error level.
	private void logerr(HttpServletRequest req, long start, Operation oper, String desc, Exception e) {
		logService.create()
		.start(start)
		.op(oper)
		.rid("EACL$16$orgset")
		.rname(ResourceUtil.getResource("EACL$16$orgset").getCaption(
				I18N.getDefaultLocale()))
		.desc(desc)
		.exception(e)
		.error()
		.end()
		.add();
	}
	
	// A classpath resource path, read through getResourceAsStream by getListObj.
	private String getConfigPath() {
		return "/config/orgsettings/orgsettings.json";
	}
	// Reads the JSON array resource as UTF-8 and replaces each entry's caption with the I18N text
	// for its captionKey, falling back to the stored caption. The stream is closed quietly even if
	// parsing throws.
	public JSONArray getListObj(HttpServletRequest req)
			throws JSONException, IOException {
		JSONArray newarr = new JSONArray();
		InputStream in = this.getClass().getResourceAsStream(getConfigPath());
		try {
			JSONArray arr = new JSONArray(StmFunc.readString(in, "UTF-8"));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.optJSONObject(i);
				obj.put("caption", I18N.getString(obj.optString("captionKey"), obj.optString("caption")));
				newarr.put(obj);
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
		return newarr;
	}
}
