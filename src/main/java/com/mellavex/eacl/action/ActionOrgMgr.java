/*
 * Serves the organization-management screen: a single request handler reads the "action" parameter
 * and routes it to browse, search, locate, query, history, add, edit, remove, lock, export, import
 * or default-value operations on orgs held by the org service. Read handlers build an "orginfo"
 * XML document of "orgobj" elements. Each element carries "field" children with a raw value,
 * display text and three expression-computed fields, while history is returned as JSON and locate
 * as a comma path. Write handlers check per-org permission (admins always pass), hold the cluster
 * resource lock on the module resource id around the service call, release it in finally, and
 * write an info or error entry to the operation log. Slow-change settings from the org config
 * decide how validity start and end dates align to year, quarter or month boundaries. Locate walks
 * the tree depth first and caches orgs and child lists in a per-request OrgSearchObj.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgConfig;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.exp.ExpOrg;
import com.mellavex.eacl.exp.ExpOrgFuncs;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.eacl.exp.UserOrgExpEvaluateHelper;
import com.mellavex.eacl.log.EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation;
import com.mellavex.eacl.org.BaseConfig;
import com.mellavex.eacl.org.OrgConditionParams;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.OrgProperty;
import com.mellavex.eacl.org.PropertyBeanAbs;
import com.mellavex.eacl.org.VirtualOrg;
import com.mellavex.eacl.org.audit.OrgAuditResult;
import com.mellavex.eacl.org.audit.OrgAuditor;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.eacl.search.OrgSearchObj;
import com.mellavex.eacl.tablecfg.TableCfgManager;
import com.mellavex.eacl.tablecfg.TableState;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.dim.DimensionManagerFactory;
import com.mellavex.ecore.dim.IDimension;
import com.mellavex.ecore.dim.IDimensionItem;
import com.mellavex.ecore.log.Log;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.repository.Condition;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.eweb.upload.HttpServletRequestEx;
import com.mellavex.eweb.upload.UploadChecker;
import com.mellavex.exception.IllegalParameterException;
import com.mellavex.exception.PermissionDenyException;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.util.tmpfile.DefaultTempFileFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handler mapped under /eacl/orgmgr and bound to the module resource id that the lock calls and
 * the non-admin checks in setpm2req also use.
 */
@Controller
@RequestMapping(value = "/eacl/orgmgr")
@ResourcePath(value = "EACL$16$userorg")
public class ActionOrgMgr extends Action_Js {
	/**
	 * Used where a failure is logged and then swallowed: expression evaluation in evalOrg and
	 * default-value calculation in doGetDefalut.
	 */
	protected static final Logger SLF4J = LoggerFactory.getLogger(ActionOrgMgr.class);
	
	@Autowired
	protected DimensionManagerFactory dimFactory;
	@Autowired
	protected UserOrgServiceFactory userorgservice;
	@Autowired
	protected Cluster cluster;
	@Autowired
	protected TableCfgManager tableCfgManager;
	@Autowired
	protected BaseConfig baseconfig;
	/**
	 * Injected with required=false; the log writes in loginfo, logerr, doLockOrg and doRemove all
	 * go through this field.
	 */
	@Autowired(required=false)
	protected LogService logService;
	
	/**
	 * Fetched from the service factory on every call; isSC, getOrcFreq and isThirdDb all read
	 * their flags through it.
	 */
	protected OrgConfig getOrgConfig(){
		return userorgservice.getOrgConfig();
	}
	
	protected Login getLogin() {
		return WebUtils.getLogin();
	}
	/**
	 * View path returned when no action is given, after setpm2req has filled the request
	 * attributes.
	 */
	public String getInputForward() {
		return "/eacl/userorg/orgmgr";
	}
	/**
	 * Routes on the action parameter. Names compare case-insensitively except getRootUpId and
	 * locateorg, which need exact case, and an unknown action does nothing. Lock, export and
	 * import write to the raw response instead of result. Any exception is passed to
	 * ExceptionHandler.rethrowRuntimeException, and null is returned for every handled action.
	 */
	protected String jsexecute(HttpServletRequest req, HttpServletResponse res, ClientResult result) throws Exception {
		String cmd = req.getParameter("action");
		try{
			if(StrFunc.isNull(cmd)) {
				// No action means the page itself is requested, so the permission and config
				// attributes it needs are set first.
				return resoureForward(null, null, null, req, res);
			}
			if("browseOrgs".equalsIgnoreCase(cmd)) {
				doBrowse(req, result);
			}
			else if("add".equalsIgnoreCase(cmd)) {
				doAdd(req, result);
			}
			else if("edit".equalsIgnoreCase(cmd)) {
				doEdit(req, result);
			}
			else if("remove".equalsIgnoreCase(cmd)) {
				doRemove(req, result);
			}
			else if("query".equalsIgnoreCase(cmd)) {
				doQuery(req, result);
			}
			else if("queryHistory".equalsIgnoreCase(cmd)) {
				doQueryHistory(req, result);
			}
			else if("lock".equalsIgnoreCase(cmd)) {
				doLockOrg(req, true);
			}
			else if("unlock".equalsIgnoreCase(cmd)) {
				doLockOrg(req, false);
			}
			else if("doexport".equalsIgnoreCase(cmd)) {
				doExportOrg(req, res);
			}
			else if("doimport".equalsIgnoreCase(cmd)) {
				doImportOrg(req, res);
			}
			else if("getdefault".equalsIgnoreCase(cmd)) {
				doGetDefalut(req, result);
			}
			else if("search".equalsIgnoreCase(cmd)) {
				doSearch(req, result);
			}
			else if("getRootUpId".equals(cmd)) {
				doGetRootUpId(req, result);
			}
			else if("locateorg".equals(cmd)) {
				doLocate(req, result);
			}
		}catch(Exception e){
			ExceptionHandler.rethrowRuntimeException(e);
		}
		
		return null;
	}
	
	/**
	 * 定位机构，输出从起点到匹配机构的路径
	 * @param req
	 * @param result
	 */
	protected void doLocate(HttpServletRequest req, ClientResult result) {
		String text = req.getParameter("text");
		// Empty text or a lone "*" is treated as no search and answers with an empty body instead
		// of matching every org.
		if(StrFunc.isNull(text) || text.equals("*")){
			result.getWriter().write("");
			return;
		}
		// machOrg applies this pattern with find() to the id and then to the name.
		Pattern pattern = StrFunc.wildcard2RegexPattern(text);
		String parent = req.getParameter("start");
		parent=SecurityFunc.filter(parent);
		String rootUpId = OrgUtil.getRootUpId();
		String[] starts=null;
		if(StrFunc.isNull(parent)){
			starts=new String[]{rootUpId};
		}else{
			// Each id becomes one path step; the last one is where the walk starts.
			starts=parent.split(",");
		}
		Login login = WebUtils.getLogin(req);
		// parents is changed in place by the search. Ids are appended while descending and removed
		// while backing up, so afterwards it holds the path to the match, or whatever was left
		// after backing up when nothing matched.
		List<String> parents=ArrayFunc.array2list(starts,null);
		OrgService orgService = userorgservice.getOrgService();
		
		// A new cache for this request: orgs and child lists fetched during the walk are reused by
		// getOrg and getOrgChilds.
		OrgSearchObj orgSearchObj = new OrgSearchObj();
		
		//主要是考虑虚拟机构的情况，虚拟机构的parent应该是虚拟机构的upid
		searchOrg(parents,orgSearchObj,pattern,orgService,login,req);
		// The root up id is stripped from the front so the output lists only ids below it.
		if(parents.size()>0 && StrFunc.compareStr(rootUpId, parents.get(0))) parents.remove(0);
		result.getWriter().write(parents.isEmpty() ? "" : ArrayFunc.list2Str(parents, ","));
	}
	/**
	 * 根据id 获取Org
	 * @param orgSearchObj
	 * @param orgid
	 * @return
	 */
	private Org getOrg(OrgSearchObj orgSearchObj,String orgid){
		// The "--" id is never looked up and yields null, so continueFindOrg never treats it as a
		// virtual parent. Other ids are read from the cache first. A miss queries the service
		// without a context and stores whatever came back.
		if(StrFunc.compareStr(orgid, "--")){
			return null;
		}else{
			OrgService orgService = userorgservice.getOrgService();
			Org org = orgSearchObj.getOrg(orgid);
			if(org == null){
				org = orgService.query(null, orgid, false);
				orgSearchObj.addOrg(orgid, org);
			}
			return org;
		}
	}
	/**
	 * 根据父查询 获取子机构信息
	 * @param orgSearchObj
	 * @param orgid
	 * @return
	 */
	private List<Org> getOrgChilds(OrgSearchObj orgSearchObj, String orgid,Login login,String vOrgParent){
		OrgService orgService = userorgservice.getOrgService();
		List<Org> orgChilds = null;
		// Child lists of one org are cached under two keys: the plain id for ordinary children and
		// id + "_vorg" for the orgs shown under a virtual grouping, which keeps the two lists
		// apart.
		String realId = orgid;
		if(!StrFunc.isNull(vOrgParent)){
			realId = orgid + "_vorg";
			orgChilds = orgSearchObj.getOrgChilds(realId);
		}else{
			orgChilds = orgSearchObj.getOrgChilds(orgid);
		}
		
		// On a miss the list comes from listOrgs, already filtered to orgs the user may view. An
		// empty list is cached too, so each key is queried once per walk.
		if(orgChilds == null){
			orgChilds = listOrgs(orgService, orgid, login, vOrgParent);
			orgSearchObj.addOrgChilds(realId, orgChilds);
		}
		return orgChilds;
	}
	/**
	 * 逐层查找机构，查出的机构信息存入orgSearchObj中。
	 * @param parents 查找父一层的id
	 * @param orgSearchObj 存放查找机构信息的对象
	 * @param pattern 查找正则表达式
	 * @param orgService 
	 * @param login 
	 */
	protected void searchOrg(List<String> parents, OrgSearchObj orgSearchObj, Pattern pattern,OrgService orgService,Login login,HttpServletRequest req) {
		
		// Runs up to three phases on the path in parents. First it scans the children of the last
		// id from the beginning. Then it drops that id and scans the later siblings under the new
		// last id. Finally it drops one more and scans later siblings one level up with findup on.
		// A phase returning false means it descended or matched and the search is over.
		if(parents == null || parents.isEmpty()){
			return;
		}
		if(!continueFindOrg(parents, orgSearchObj, pattern, orgService, login, null, false,req)){
			return;
		}
		if(parents.isEmpty()){
			return;
		}
		// The popped id becomes compareRoleId: continueFindOrg skips children until it meets this
		// id and examines only those after it, so the subtree just searched is not searched again.
		String compareRoleId=parents.remove(parents.size()-1);
		if(!continueFindOrg(parents, orgSearchObj, pattern, orgService, login, compareRoleId, false,req)){
			return;
		}
		if(parents.isEmpty()){
			return;
		}
		// Only this phase passes findup=true; when a level ends without descending,
		// continueFindOrg pops the next ancestor and resumes after it, letting the walk climb to
		// the top of the path.
		compareRoleId=parents.remove(parents.size()-1);
		if(!continueFindOrg(parents, orgSearchObj, pattern, orgService, login, compareRoleId, true,req)){
			return;
		}
	}
	/**
	 * Scans the children of the last id in parents. findsame starts true when no compareRoleId is
	 * given. Otherwise it turns true on the child equal to compareRoleId, and only the children
	 * after it are examined. A matching child is appended and the scan stops. A non-matching child
	 * with visible children is appended and searchOrg descends into it. Returns false once
	 * something was appended, true when the level was used up.
	 */
	protected boolean continueFindOrg(List<String> parents, OrgSearchObj orgSearchObj, Pattern pattern,OrgService orgService,Login login,String compareRoleId,boolean findup,HttpServletRequest req){
			if(parents.isEmpty()) return false;
			boolean isVorg=false;//对于虚拟机构父的情况
			boolean isVparent=false;
			boolean findsame=compareRoleId==null;
			String orgid=parents.get(parents.size()-1);
			String preOrgid=null;
			String vOrgParent=null;
			Org org=getOrg(orgSearchObj, orgid);
			// When the last id is a virtual parent, its children are virtual groupings, not orgs,
			// and the first branch below handles them.
			if(org!=null&& orgService.isVParentOrg(org)){
				isVparent=true;
			}
			// If the id before the last is a virtual parent, the last id is a grouping, and its
			// orgs must be listed with that parent as vOrgParent.
			if(parents.size()>=2){
				preOrgid=parents.get(parents.size()-2);
				Org preOrg=getOrg(orgSearchObj,preOrgid);
				if(preOrg!=null&& orgService.isVParentOrg(preOrg)){
					isVorg=true;
				}
			}
			
			 if(isVparent){
				vOrgParent=orgid;
				// A virtual parent without groupings counts as a finished level and returns true.
				List<VirtualOrg> vOrgs=orgService.findVOrg(null, orgid, new PageRequest(-1,-1)).list();
				if(vOrgs == null || vOrgs.isEmpty()) return true;
				for(int i=0,j=vOrgs.size();i<j;i++){
					VirtualOrg  vOrgChild=vOrgs.get(i);
					if(!findsame){
						// A null grouping id is replaced by an empty id so it can still be
						// compared with compareRoleId.
						if(vOrgChild.getId()==null) vOrgChild.setId("");
						findsame=StrFunc.compareStr(compareRoleId, vOrgChild.getId());
						// Reaching the last grouping while still skipping, with findup set, pops
						// the next ancestor and resumes after it one level higher.
						if(i==j-1 && findup && !parents.isEmpty()){
							//如果到最后一个虚拟机构都都没有找到当前节点
							String checkrid=parents.remove(parents.size()-1);
							continueFindOrg(parents,orgSearchObj,pattern,orgService,login,checkrid,true,req);
							
						}
					}else{
						//如果已经找到当前父节点的位置 ,接下来往重子节点往下找
						List<Org> orgs=getOrgChilds(orgSearchObj,vOrgChild.getId(),login,vOrgParent);
						// With findup set, groupings after compareRoleId are not entered at all.
						// Only at the last one does the walk climb. Groupings with no visible orgs
						// are also passed over.
						if(orgs.isEmpty() || findup){
							//如果是所有子节点都已经轮询完，判断虚拟机构的后面的虚拟节点是否有匹配的，如果有则将该虚拟机构加入parents,终止findOrg
							if(i == j-1 && findup && !parents.isEmpty()){
								String checkrid = parents.remove(parents.size()-1);
								continueFindOrg(parents,orgSearchObj,pattern,orgService,login,checkrid,true,req);
							}
						}else{
							//找到子节点 ，加上子节点后终止findOrg
							parents.add(vOrgChild.getId());
							searchOrg(parents,orgSearchObj,pattern,orgService,login,req);
							return false;
						}
					}
				}
			}else{
				//如果父机构是虚拟机构，父机构的改变需要用到父机构的父（虚拟机构环境）
				if(isVorg){
					vOrgParent=preOrgid;
				}
				List<Org> orgs = null;
				// For a non-admin, the children of "--" are the root orgs that
				// OrgUtil.listRootOrgids returns for this request's date context, and they are
				// cached under "--".
				if (StrFunc.compareStr(orgid, "--") && !login.isAdmin()) {
					// 普通用户，以“--”为parent时，有数据权限的为根机构
					orgs = orgSearchObj.getOrgChilds(orgid);
					if(orgs == null){
						// 如果查询的是根机构，只过滤出有权限的
						orgs = OrgUtil.listRootOrgids(login, getContext(req));
						orgSearchObj.addOrgChilds(orgid, orgs);
					}
				} else {
					orgs=getOrgChilds(orgSearchObj, orgid, login, vOrgParent);
				}
				// listRootOrgids may return null. Then getOrgChilds finds the null cached under
				// "--" and lists the children through listOrgs instead.
				if(orgs == null){
					orgs = getOrgChilds(orgSearchObj, orgid, login, vOrgParent);
				}
				if(orgs == null || orgs.isEmpty()) return true;
				for(int i=0,j=orgs.size();i<j;i++){
					Org childOrg=orgs.get(i);
					if(!findsame){
						findsame=StrFunc.compareStr(compareRoleId, childOrg.getId());
						if(i==j-1 && findup && !parents.isEmpty()){
							String checkrid=parents.remove(parents.size()-1);
							continueFindOrg(parents,orgSearchObj,pattern,orgService,login,checkrid,true,req);
						}
					}else{
						// Each child is tested before its subtree, so the walk is depth first in
						// list order, and the first child whose id or name matches ends the
						// search.
						if(machOrg(childOrg, pattern)){
							parents.add(childOrg.getId());
							return false;
						}
						// Grandchildren are listed without vOrgParent, since a child found here is
						// an ordinary org even when its parent is a grouping.
						List<Org> childOrgs=getOrgChilds(orgSearchObj, childOrg.getId(), login,null);
						
						// A leaf that does not match is passed over; if it is the last child and
						// findup is set, the walk climbs one level.
						if(childOrgs.isEmpty()){
							if(i == j-1 && findup && !parents.isEmpty()){
								String checkrid=parents.remove(parents.size()-1);
								continueFindOrg(parents,orgSearchObj,pattern,orgService,login,checkrid,true,req);
							}
						}else{
							parents.add(childOrg.getId());
							searchOrg(parents,orgSearchObj,pattern,orgService,login,req);
							return false;
						}
					}
				}
			}
			
			return true;
	}
	/**
	 * With vOrgParent, the id is a grouping under that parent and findOrgByVid lists its orgs;
	 * otherwise findOrgs lists the direct children. Both results go through checkSearchOrgs, so
	 * locate only sees orgs the user can view.
	 */
	protected List<Org> listOrgs(OrgService orgService, String orgid,Login login,String vOrgParent) {
		List<Org> orgs = null;
		if(!StrFunc.isNull(vOrgParent)){
			orgs = orgService.findOrgByVid(null, vOrgParent, orgid, new PageRequest(-1,-1)).list();
			return checkSearchOrgs(orgs);
		}else{
			orgs = orgService.findOrgs(null, orgid, false,new PageRequest(-1,-1)).list();
			return checkSearchOrgs(orgs);
		}
	}
	/**
	 * Keeps the orgs that pass the VIEW check, taking the current request from WebUtils because
	 * callers do not pass one. An empty input is returned as is; otherwise a new list is built and
	 * the input list is not changed.
	 */
	protected List<Org> checkSearchOrgs(List<Org> org) {
		if(org.isEmpty()) return org;
		HttpServletRequest req=WebUtils.getRequest();
		List<Org> orgs =new ArrayList<Org>();
		for(Org o : org){
			if(checkOrg(req, o.getId(), ResourceOper.VIEW.getOperId())){
				orgs.add(o);
			}
		}
		return orgs;
	}
	/**
	 * Returns false without a pattern. Otherwise it tries the id first and the name second,
	 * matching a null id or name as empty text. Matcher.find() accepts a matching subsequence, not
	 * only the whole text.
	 */
	protected boolean machOrg(Org org,Pattern pattern){
		if(pattern==null) return false;
		String id=org.getId();
		Matcher matcher= pattern.matcher(id==null?"":id);
		if(matcher.find()) return true;
		String name=org.getName();
		matcher=pattern.matcher(name==null?"":name);
		return matcher.find();
		
	}
	protected void doGetRootUpId(HttpServletRequest req, ClientResult result) {
		//输出根id
		result.getWriter().write(OrgUtil.getRootUpId());
	}
	/**
	 * All parameters are ignored; the result is the view from getInputForward after setpm2req.
	 */
	protected String resoureForward(String oper, String resourceid, Map<String, Object> parameters, HttpServletRequest req, HttpServletResponse res) {
		setpm2req(req);
		return getInputForward();
	}
	/**
	 * Puts on the request the slow-change flags, the table state as JSON, the root up id and three
	 * permission attributes. Admins get grant and deny-grant, plus org_lock unless isThirdDb() is
	 * true. Others get each attribute from a check on the module resource. org_lock is stored as a
	 * string, while the two grant attributes are booleans.
	 */
	protected void setpm2req(HttpServletRequest req) {
		req.setAttribute("issc", getOrgConfig().isSlowchange());
		req.setAttribute("scfreq", getOrgConfig().getFreq());
		Login login = getLogin();
		TableState tableState = tableCfgManager.getTableState();
		req.setAttribute("tablestate", new JSONObject(tableState).toString());
		String rootUpid = userorgservice.getOrgService().getEntityInfo().getRootUpid();
		req.setAttribute("rootupid", rootUpid);
		if(login.isAdmin()){
			req.setAttribute("org_lock", (!isThirdDb())+"");
			req.setAttribute("org_grant", true);
			req.setAttribute("org_grantdeny", true);
			return;
		}
		PmChecker pmcheck = WebUtils.getPmChecker(login);
		ResourceId resource = ResourceUtil.getResource("EACL$16$userorg");
		String bool = (!isThirdDb() && pmcheck.check(resource, ResourceOper.EDIT.getOperId()))+"";
		req.setAttribute("org_lock", bool);
		req.setAttribute("org_grant", pmcheck.check(resource, ResourceOper.AUTHORIZE.getOperId()));
		req.setAttribute("org_grantdeny", pmcheck.check(resource, ResourceOper.DENYAUTHORIZE.getOperId()));
	}
	
	/**
	 * Locks or unlocks the comma-separated ids in orgs at the lockmodule level, which falls back
	 * to 1 when absent or unparsable.
	 */
	protected void doLockOrg(HttpServletRequest req, boolean islock) throws Exception {
		long curtime = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		String orgs = req.getParameter("orgs");
		SecurityFunc.checkXSSParam(orgs);
		OrgContext context = getContext(req);
		int lockStyle = StrFunc.parseInt(req.getParameter("lockmodule"), 1);
		OrgService orgservice = getOrgServiceImpl();
		String[] orgids = StrFunc.splitByChar(orgs, ',');
		String loginId = WebUtils.getLogin(req).getId();
		Operation oper = islock ? EaclUserOrgLogOperation.OP_LOCKORG : EaclUserOrgLogOperation.OP_UNLOCKORG;
		String operCap = null;
		String rid,rname;
		// Called before any lookup or lock, so a failure here leaves nothing locked.
		cluster.checkCanEdit();
		// Several ids are logged against the module resource; a single id is logged against its
		// own org resource.
		if(orgids.length>1) {
			rid = "EACL$16$userorg";
			rname = ResourceUtil.getResource(rid).getCaption(I18N.getDefaultLocale());
		}else{
			rid = ResourceUtil.getResourceId("EACL", EaclResourceConst.RES_TYPE_ORG.getType(), orgids[0]);
			rname = ResourceUtil.getResource(rid).getCaption();
		}
		try {
			ResLockManager resLockManager = cluster.getResLockManager();
			// Add, edit, remove and import lock this same resource id. Unlock runs in finally, so
			// a failing service call does not leave the lock held.
			resLockManager.lock("EACL$16$userorg", I18N.getString("com.mellavex.eacl.action.actionorgmgr.lockorgoperlock", "锁定（解锁）机构操作上锁"), login.getId());
			try{
				if(islock){
					orgservice.lockOrgs(context,orgids,lockStyle);
					operCap = I18N.getString("com.mellavex.eacl.action.actionorgmgr.lock", "锁定", I18N.getDefaultLocale(), null);
				}else{
					orgservice.unlockOrgs(context,orgids,lockStyle);
					operCap = I18N.getString("com.mellavex.eacl.action.actionorgmgr.unlock", "解锁", I18N.getDefaultLocale(), null);
				}
			}finally{
				resLockManager.unlock("EACL$16$userorg", login.getId());
			}
			
			String logdesc = I18N.getString("com.mellavex.eacl.action.actionorgmgr.lockdesc", "用户“{0}”{1}机构", I18N.getDefaultLocale(), new Object[]{loginId, operCap});
			String detail = I18N.getString("com.mellavex.eacl.action.actionorgmgr.lockdetail", "用户“{0}”{1}机构成功，被{2}的机构代码分别为：\n{3}", I18N.getDefaultLocale(), new Object[]{loginId, operCap, operCap, orgs});
			
			loginfo(req, curtime, oper, logdesc, detail, rid, rname);
		} catch (Exception e) {
			String detail = I18N.getString("com.mellavex.eacl.action.actionorgmgr.lockdetail2", "用户“{0}”{1}机构{2}失败！", I18N.getDefaultLocale(), new Object[]{loginId, operCap, orgs});
			logService.create().start().op(oper).desc(operCap).detail(detail).exception(e).error().end().add();
			ExceptionHandler.rethrowRuntimeException(e);
		}
	}

	/**
	 * Needs VIEW on the org. Each historical version becomes a JSON object keyed by entity
	 * property name. The object holds the display text from OrgUtil.getShowText, not the raw
	 * value.
	 */
	protected void doQueryHistory(HttpServletRequest req, ClientResult result) throws Exception {
		String deptid = req.getParameter("deptid");
		SecurityFunc.checkXSSParam(deptid);
		// The permission check comes before any lookup, so a denied user learns nothing about the
		// org's history.
		if(!checkOrg(req, deptid, ResourceOper.VIEW.getOperId())) {
			throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.action.actionorgmgr.permissiondenyview", 
					"您没有机构“{0}”的(查看)权限", new Object[]{deptid}));
		}
		OrgService orgservice = getOrgServiceImpl();
		Collection<Org> list = orgservice.findHistory(deptid, new PageRequest(-1,-1)).list();
		Iterator<Org> iterator = list.iterator();
		JSONArray orgs = new JSONArray();
		Org org = null;
		JSONObject orginfo = null;
		while(iterator.hasNext()) {
			org = iterator.next();
			orginfo = new JSONObject();
			List<Property> orgFields = getOrgServiceImpl().getEntityInfo().getProperties();
			int propsize = orgFields.size();
			for(int j = 0; j < propsize; j++) {
				Property property = orgFields.get(j);
				String name = property.getName();
				Object obj = org._exp_getProperty(name, null);
				orginfo.put(name, OrgUtil.getShowText((PropertyBeanAbs)property, obj));
			}
			orgs.put(orginfo);
		}
		result.getWriter().write(orgs.toString());
	}

	/**
	 * Builds one orgobj holding every entity property through saveOrg, for the date given in the
	 * request. When the org does not exist, nothing is written.
	 */
	protected void doQuery(HttpServletRequest req, ClientResult result) throws Exception {
		String deptid = req.getParameter("deptid");
		SecurityFunc.checkXSSParam(deptid);
		if(!checkOrg(req, deptid, ResourceOper.VIEW.getOperId())) {
			throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.action.actionorgmgr.permissiondenyview", 
					"您没有机构“{0}”的(查看)权限", new Object[]{deptid}));
		}
		OrgContext context = getContext(req);
		OrgService orgservice = getOrgServiceImpl();
		Org org = orgservice.query(context, deptid, false);
		if(org != null) {
			Document doc = XmlFunc.createDocument("orginfo");
			Element root = doc.getDocumentElement();
			Element elem = doc.createElement("orgobj");
			elem.setAttribute("type", "org");
			saveOrg(org, elem, context);
			root.appendChild(elem);
			
			result.setContentType("text/xml; charset=UTF-8");
			XmlFunc.saveDocument(doc, result.getOutputStream(), "utf-8");
		}
	}
	
	/**
	 * param is a JSON object mapping property names to filter values, which getParam turns into
	 * conditions. Results without VIEW permission are dropped one by one. Each element gets
	 * childNum 0 because children are not counted here.
	 */
	protected void doSearch(HttpServletRequest req, ClientResult result) throws Exception {
		OrgContext context = getContext(req);
		OrgService orgservice = getOrgServiceImpl();
		OrgEntityInfoBean entityInfo = orgservice.getEntityInfo();
		String param = req.getParameter("param");
		SecurityFunc.checkXSSParam(param);
		OrgConditionParams params = getParam(new JSONObject(param), entityInfo);
		Iterator<Org> list = orgservice.search(params, context, new PageRequest(-1,-1)).list().iterator();
		Document doc = XmlFunc.createDocument("orginfo");
		if(list != null) {
			Element root = doc.getDocumentElement();
			Org org = null;
			while(list.hasNext()) {
				org = list.next();
				if(!checkOrg(req, org.getOrgid(), ResourceOper.VIEW.getOperId())){
					continue;
				}
				Element elem = org2Elem(doc, org, 0, context);
				root.appendChild(elem);
			}
		}
		result.setContentType("text/xml; charset=UTF-8");
		XmlFunc.saveDocument(doc, result.getOutputStream(), "utf-8");
	}

	/**
	 * Builds conditions from the JSON keys, skipping keys that are not entity properties and keys
	 * with empty values.
	 */
	protected OrgConditionParams getParam(JSONObject jsonObject, OrgEntityInfoBean entityInfo) {
		OrgConditionParams params = new OrgConditionParams();
		for(Iterator it = jsonObject.keys();it.hasNext();) {
			String key = (String)it.next();
			OrgProperty property = entityInfo.getProperty(key);
			if(property == null) {
				continue;
			}
			String value = jsonObject.optString(key);
			if(StrFunc.isNull(value))
				continue;
			char type = property.getType();
			String[] values = StrFunc.splitByChar(value, ',');
			// C and M properties put every comma-separated value into one condition with operator
			// code 7.
			if(type == 'C' || type == 'M'){
				params.addCondition(new Condition(key, false, 7, values));
			}else if(values.length > 2){
				continue;
			}else if(values.length == 1){
				if(type == 'L')
					params.addCondition(new Condition(key, true, 2, StrFunc.parseBoolean(value, false)));
			}else {
				Object value1 = parseObject(type, values[0]);
				if(StrFunc.isNotEmpty(value1)) {
					params.addCondition(new Condition(key, true, 0, value1));
				}
				value1 = parseObject(type, values[1]);
				if(StrFunc.isNotEmpty(value1))
					params.addCondition(new Condition(key, true, 3, value1));
			}
		}
		return params;
	}
	
	protected Object parseObject(char type, String value) {
		if(StrFunc.isNull(value)) {
			return null;
		}
		switch(type) {
		case 'I':
			return StrFunc.parseInt(value, 0);
		case 'N':
			return StrFunc.parseDouble(value, 0.0);
		case 'P':
			return StrFunc.parseCalendar(value, Calendar.getInstance());
		case 'L':
			return StrFunc.parseBoolean(value, false);
		}
		return null;
	}

	/**
	 * Lists the children under parentId as orgobj XML with child counts. A non-admin at the root
	 * up id gets the orgs from OrgUtil.listRootOrgids. When that returns null, they get the root's
	 * children filtered by VIEW. Otherwise, isvirtual lists the orgs of a grouping, a virtual
	 * parent lists its groupings, and any other parent lists its direct children.
	 */
	protected void doBrowse(HttpServletRequest req, ClientResult result) throws Exception {
		String parent = req.getParameter("parentId");
		parent = SecurityFunc.checkXSSParam(parent);
		boolean isvirtual = StrFunc.parseBoolean(req.getParameter("isvirtual"), false);

		OrgContext context = getContext(req);
		OrgService orgservice = getOrgServiceImpl();
		// Queried first because the virtual-parent branch needs it; a missing parent gives null
		// and falls through to the plain listing.
		Org org = orgservice.query(context, parent, false);
		Login login = WebUtils.getLogin(req);
		if(!login.isAdmin() && StrFunc.compareStr(parent, orgservice.getEntityInfo().getRootUpid())) {
			List<Org> orgs = OrgUtil.listRootOrgids(login, context);
			if(orgs == null) {
				orgs = new ArrayList<Org>();
				List<Org> list = orgservice.findOrgs(context, parent, false,null).list();
				if(list != null) {
					Iterator<Org> iterator = list.iterator();
					while(iterator.hasNext()) {
						Org o = iterator.next();
						if(checkOrg(req, o.getId(), ResourceOper.VIEW.getOperId()))
							orgs.add(o);
					}
				}
			}
			Document doc = saveOrgs(orgs, context);
			result.setContentType("text/xml; charset=UTF-8");
			XmlFunc.saveDocument(doc, result.getOutputStream(), "utf-8");
			return;
		}
		
		// isvirtual takes priority over the parent's own type: virtualid names the grouping whose
		// orgs are listed under parent.
		if(isvirtual) {
			String virtual = req.getParameter("virtualid");
			PageResult<Org> browseResult = orgservice.findOrgByVid(context, parent, virtual, new PageRequest(-1,-1));
			Document doc = saveOrgs(browseResult.list(), context);
			
			result.setContentType("text/xml; charset=UTF-8");
			XmlFunc.saveDocument(doc, result.getOutputStream(), "utf-8");
		}
		else if(org != null && orgservice.isVParentOrg(org)) {
			PageResult<VirtualOrg> browseResult = orgservice.findVOrg(context, parent, new PageRequest(-1,-1));
			Document doc = saveVorgs(browseResult.list());
			
			result.setContentType("text/xml; charset=UTF-8");
			XmlFunc.saveDocument(doc, result.getOutputStream(), "utf-8");
		}
		else {
			PageResult<Org> browseResult = orgservice.findOrgs(context, parent, false,new PageRequest(-1,-1));
			Document doc = saveOrgs(browseResult.list(), context);
			
			result.setContentType("text/xml; charset=UTF-8");
			XmlFunc.saveDocument(doc, result.getOutputStream(), "utf-8");
		}
	}
	
	/**
	 * deptid holds one or more ids separated by ';', unlike doLockOrg, which splits on ','. Ids
	 * are deleted in order under the module lock, each after a "delete" permission check, so a
	 * denial or failure partway leaves the earlier ids deleted. A single id puts its resource id
	 * and caption on the log entry. Any failure is logged with the exception and rethrown
	 * unchanged, and success prints "success".
	 */
	protected void doRemove(HttpServletRequest req, ClientResult result) throws Exception {
		// The log entry starts before any work, so its start time covers the whole removal.
		Log log = logService.create().start().op(EaclUserOrgLogOperation.OP_DELDP);
		boolean isOne = true;
		String deptid = null;
		try {			
			Login login = WebUtils.getLogin(req);
			deptid = req.getParameter("deptid");
			SecurityFunc.checkXSSParam(deptid);
			OrgContext context = getContext(req);
			OrgService orgmgr = getOrgServiceImpl();
			if(StrFunc.isNull(deptid)) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgmgr.orgidisnull", "机构id不能为空！");
			}
			String[] deptids = deptid.split(";");
			isOne = (deptids.length == 1);
			if(isOne) {
				log.desc(I18N.getString("com.mellavex.eacl.action.actionorgmgr.delorg", "删除机构", I18N.getDefaultLocale(), null));
			}else {
				log.desc(I18N.getString("com.mellavex.eacl.action.actionorgmgr.delorgs", "批量删除机构", I18N.getDefaultLocale(), null));
			}
			String rid = null, rname = null;
			ResLockManager resLockManager = cluster.getResLockManager();
			resLockManager.lock("EACL$16$userorg", I18N.getString("com.mellavex.eacl.action.actionorgmgr.delorglock", "删除机构操作上锁"), login.getId());
			try{
				for(int i = 0; i < deptids.length; i++) {
					String orgid = deptids[i];
					// For a single id, the caption of this queried org names the log resource.
					Org org = orgmgr.query(context, orgid, true);
					if(!checkOrg(req, orgid, "delete")) {
						throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.action.actionorgmgr.permissiondenydelete", 
								"您没有机构“{0}”的(删除)权限", new Object[]{orgid}));
					}
					if(isOne) {
						rid = ResourceUtil.getResourceId("EACL", EaclResourceConst.RES_TYPE_ORG.getType(), orgid);
						rname = org.getCaption();
						log.rid(rid).rname(rname);
					}
					orgmgr.delete(context, orgid);
				}
			}finally{
				resLockManager.unlock("EACL$16$userorg", login.getId());
			}
			
			if(isOne) {
				log.detail(I18N.getString("com.mellavex.eacl.action.actionorgmgr.delorgsess", "删除机构{0}成功！", I18N.getDefaultLocale(), new Object[]{deptid}));
			}else {
				log.detail(I18N.getString("com.mellavex.eacl.action.actionorgmgr.delorgssess", "批量删除机构{0}成功！", I18N.getDefaultLocale(), new Object[]{deptid}));
			}
			log.info().end().add();
		}catch (Exception e) {
			if(isOne) {
				log.detail(I18N.getString("com.mellavex.eacl.action.actionorgmgr.delorgfail", "删除机构{0}失败！", I18N.getDefaultLocale(), new Object[]{deptid}))
				.desc(I18N.getString("com.mellavex.eacl.action.actionorgmgr.delorgfaildesc", "删除机构异常", I18N.getDefaultLocale(), null));
			}else {
				log.detail(I18N.getString("com.mellavex.eacl.action.actionorgmgr.delorgsfail", "批量删除机构{0}失败！", I18N.getDefaultLocale(), new Object[]{deptid}))
				.desc(I18N.getString("com.mellavex.eacl.action.actionorgmgr.delorgsfaildesc", "批量删除机构异常", I18N.getDefaultLocale(), null));
			}
			log.error().exception(e).end().add();
			throw e;
		}
		result.getWriter().print("success");
	}
	
	/**
	 * Creates the org built from the request after a "create" check on its parent. The check sits
	 * outside the try, so a denial is thrown without an error log entry. When auditOrg returns
	 * warning text, the org is not saved and that text is printed instead of "success".
	 */
	protected void doAdd(HttpServletRequest req, ClientResult result) throws Exception {
		long curtime = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		OrgService orgmgr = getOrgServiceImpl();
		Org org = getOrgFromReq(orgmgr, req);
		String orgid = org.getOrgid();
		String rid = ResourceUtil.getResourceId("EACL", EaclResourceConst.RES_TYPE_ORG.getType(), orgid);
		String rname = org.getCaption();
		String res = null;
		if(!checkOrg(req, org.getParentId(), "create")) {
			throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.action.actionorgmgr.permissiondenycreate", 
					"您没有机构“{0}”的(新增)权限", new Object[]{org.getParentId()}));
		}

		try{
			// auditOrg throws on logic errors, and the catch logs that as a failed add.
			res = auditOrg(req, org);
			if(StrFunc.isNull(res)) {
				ResLockManager resLockManager = cluster.getResLockManager();
				resLockManager.lock("EACL$16$userorg", I18N.getString("com.mellavex.eacl.action.actionorgmgr.addorglock", "添加机构操作上锁"), login.getId());
				try{
					orgmgr.add(org);
				}finally{
					resLockManager.unlock("EACL$16$userorg", login.getId());
				}
				
				String caption = I18N.getString("com.mellavex.eacl.action.actionorgmgr.addorg", "添加机构“{0}”", I18N.getDefaultLocale(), new Object[]{orgid});
				loginfo(req, curtime, EaclUserOrgLogOperation.OP_NEWDP, caption, caption, rid, rname);
			}
		}catch(Exception e){
			String caption = I18N.getString("com.mellavex.eacl.action.actionorgmgr.addorgfail", "添加机构“{0}”失败", I18N.getDefaultLocale(), new Object[]{orgid});
			logerr(req, curtime, EaclUserOrgLogOperation.OP_NEWDP, caption, e, rid, rname);
			ExceptionHandler.rethrowRuntimeException(e);
		}
		result.getWriter().print(StrFunc.isNull(res) ? "success" : res);
	}
	
	/**
	 * Follows the same flow as doAdd, but the "edit" check is on the org itself and sits inside
	 * the try, so a denied edit is logged as a failed modification before being rethrown.
	 */
	protected void doEdit(HttpServletRequest req, ClientResult result) throws Exception {
		long curtime = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		OrgService orgmgr = getOrgServiceImpl();
		Org org = getOrgFromReq(orgmgr, req);
		String orgid = org.getOrgid();
		String res = null;
		String rid = ResourceUtil.getResourceId("EACL", EaclResourceConst.RES_TYPE_ORG.getType(), orgid);
		String rname = org.getCaption();
		try {
			if(!checkOrg(req, orgid, "edit")) {
				throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.action.actionorgmgr.permissiondenymodify", 
						"您没有机构“{0}”的(编辑)权限", new Object[]{orgid}));
			}
			res = auditOrg(req, org);
			if(StrFunc.isNull(res)) {
				ResLockManager resLockManager = cluster.getResLockManager();
				resLockManager.lock("EACL$16$userorg", I18N.getString("com.mellavex.eacl.action.actionorgmgr.editorglock", "编辑机构操作上锁"), login.getId());
				try{
					orgmgr.modify(org);
				}finally{
					resLockManager.unlock("EACL$16$userorg", login.getId());
				}
				
				String caption = I18N.getString("com.mellavex.eacl.action.actionorgmgr.modiorg", "修改机构“{0}”", I18N.getDefaultLocale(), new Object[]{orgid});
				loginfo(req, curtime, EaclUserOrgLogOperation.OP_EDITDP, caption, caption, rid, rname);
			}
		} catch (Exception e) {
			String caption = I18N.getString("com.mellavex.eacl.action.actionorgmgr.modiorgfail", "修改机构“{0}”失败", I18N.getDefaultLocale(), new Object[]{orgid});
			logerr(req, curtime, EaclUserOrgLogOperation.OP_EDITDP, caption, e, rid, rname);
			ExceptionHandler.rethrowRuntimeException(e);
		}
		result.getWriter().print(StrFunc.isNull(res) ? "success" : res);
	}
	
	/**
	 * Runs the "logic" audit and, unless auditreson is true, the "reasonable" audit. Logic errors
	 * always end in a runtime exception whose message lists them, followed by any reasonable
	 * warnings. Reasonable warnings alone return a confirmation message, and the caller then skips
	 * the save. A request with auditreson=true skips that audit and lets the save go through. null
	 * means both audits passed.
	 */
	protected String auditOrg(HttpServletRequest req, Org org) {
		Login login = getLogin();
		OrgAuditor auditor = new OrgAuditor(org, login);
		boolean auditreson = StrFunc.parseBoolean(req.getParameter("auditreson"), false);
		OrgAuditResult erraudit = auditor.audit("logic");
		StringBuffer buf = new StringBuffer();
		if(erraudit.size() > 0) {
			buf.append(I18N.getString("com.mellavex.eacl.action.actionorgmgr.logicnotpass", "逻辑性审核未通过：\n"))
			.append(erraudit.toString())
			.append("");
		}
		if(!auditreson){
			OrgAuditResult warnaudit = auditor.audit("reasonable");
			if(warnaudit.size() > 0) {
				if(erraudit.size() == 0) {
					buf.append(I18N.getString("com.mellavex.eacl.action.actionorgmgr.surereasonablenotpass", "合理性审核未通过，确定需要保存吗？\n"))
					.append(warnaudit.toString());
					// Returns early only without logic errors, so a confirmation prompt never
					// hides a blocking error.
					return buf.toString();
				}
				buf.append(I18N.getString("com.mellavex.eacl.action.actionorgmgr.reasonablenotpass", "合理性审核未通过：\n"))
				.append(warnaudit.toString());
			}
		}
		if(erraudit.size() > 0) {
			ExceptionHandler.throwRuntimeException(buf.toString());
		}
		return null;
	}
	
	/**
	 * Id, caption and parentId are required, and the free-text fields pass the XSS and SQL
	 * parameter check. For action add, a new org is built with today as its start date and no end
	 * date. Otherwise, the stored org is queried and its clone updated. Finally, every extension
	 * property is set from the request parameter of the same name.
	 */
	protected Org getOrgFromReq(OrgService orgservice, HttpServletRequest req) throws Exception {
		String id = req.getParameter("orgid");
		if(StrFunc.isNull(id)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgmgr.orgidisnull", "机构id不能为空！");
		}
		String caption = req.getParameter("caption");
		if(StrFunc.isNull(caption)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgmgr.captionisnull", "机构名称不能为空！");
		}
		SecurityFunc.checkXSSAndSQLParam(caption);
		String parent = req.getParameter("parentId");
		if(StrFunc.isNull(parent)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgmgr.parentidisnull", "上级机构id不能为空！");
		}
		SecurityFunc.checkXSSAndSQLParam(parent);
		boolean isjc = StrFunc.parseBoolean(req.getParameter("isjc"), false);
		boolean enabled = StrFunc.parseBoolean(req.getParameter("enabled"), false);
		String governor = req.getParameter("governor");
		SecurityFunc.checkXSSAndSQLParam(governor);
		String tel = req.getParameter("tel");
		SecurityFunc.checkXSSAndSQLParam(tel);
		String description = req.getParameter("description");
		SecurityFunc.checkXSSAndSQLParam(description);
		
		String cmd = req.getParameter("action");
		Calendar createdate = null;
		Org org = null;
		if(StrFunc.compareStr(cmd, "add")) {
			//新增机构，校验机构id
			try{
				// New ids must pass the identifier check; its IllegalArgumentException is replaced
				// by a localized message naming the id.
				SecurityFunc.checkParam(null, id, SecurityFunc.BI_IDENTIFIER);
			}catch(IllegalArgumentException e){
				throw new IllegalParameterException(I18N.getString("com.mellavex.eacl.action.actionorgmgr.illegalimport", 
						"机构代码\"{0}\"输入不合法,只能由字母数字下划线构成", new Object[]{id}));
			}
			
			createdate = Calendar.getInstance();
			createdate.setTime(new Date());
			// Today is formatted as yyyyMMdd and parsed back so that formatFromDate can align it
			// to the slow-change period.
			String fromdate = StrFunc.formatDate("yyyyMMdd");
			org = new Org(id, caption, parent, isjc, enabled, governor, tel, description, formatFromDate(fromdate), null, createdate);
		
		}else{
			String fromdate = req.getParameter("date");
			SecurityFunc.checkXSSAndSQLParam(fromdate);
			OrgContext context = getContext(req);
			String todate = req.getParameter("todate_");
			SecurityFunc.checkXSSAndSQLParam(todate);
			// The edit is applied to the clone, and the service only receives it through modify in
			// doEdit.
			org = orgservice.query(context, id, true).clone();
			org.setCaption(caption);
			org.setDescription(description);
			org.setEnabled(enabled);
			org.setGovernor(governor);
			org.setIsjc(isjc);
			org.setParentId(parent);
			org.setTel(tel);
			// Without todate_, the stored validity dates are kept even if date was sent.
			if(!StrFunc.isNull(todate)) {
				org.setFromdate(formatFromDate(fromdate));
				org.setTodate(formatToDate(todate));
			}
		}
		OrgProperty pro = null;
		String name = null;
		OrgEntityInfoBean entity = orgservice.getEntityInfo();
		Iterator<OrgProperty> it = entity.getExtProperties();
		while(it.hasNext()) {
			pro = it.next();
			name = pro.getName();
			// N properties parse to double, with 0.0 when the parameter is missing or bad. Other
			// types go through ExpOrgFuncs.convertObj, so an omitted parameter still overwrites
			// the value.
			if(pro.getType() == 'N') {
				org.setExtValue(name, StrFunc.parseDouble(req.getParameter(name), 0.0));
			}
			else
				org.setExtValue(name, ExpOrgFuncs.convertObj(pro.getType(), req.getParameter(name)));
		}
		return org;
	}
	
	protected OrgService getOrgServiceImpl() {
		return userorgservice.getOrgService();
	}
	
	/**
	 * Writes each virtual grouping as an orgobj with isVirtual=true and its own child count. A
	 * grouping with an empty caption is shown with the localized "other" label and an empty id.
	 */
	protected Document saveVorgs(List<VirtualOrg> list) throws Exception {
		Document doc = XmlFunc.createDocument("orginfo");
		Element root = doc.getDocumentElement();
		Iterator<VirtualOrg> vIterator = list.iterator();
		
		while(vIterator.hasNext()) {
			VirtualOrg vorg = vIterator.next();
			Element elem = doc.createElement("orgobj");
			elem.setAttribute("type", "org");
			elem.setAttribute("isVirtual", Boolean.toString(true));
			String caption = vorg.getCaption();
			String orgid = vorg.getId();
			if(StrFunc.isNull(caption)) {
				caption = I18N.getString("com.mellavex.eacl.action.actionorgmgr.else", "其他");
				orgid = "";
			}
			saveValue2Elem("orgid", orgid, elem);
			saveValue2Elem("caption", caption, elem);
			elem.setAttribute("childNum", Integer.toString(vorg.getChildNum()));
			
			root.appendChild(elem);
		}
		
		return doc;
	}

	/**
	 * A null context is replaced by a new one. setOnlyCnt(true) is then set on the context shared
	 * with the caller and left on, and that same context is passed to the expression fields.
	 */
	protected Document saveOrgs(List<Org> list, OrgContext context) throws Exception {
		Document doc = XmlFunc.createDocument("orginfo");
		Element root = doc.getDocumentElement();
		Iterator<Org> iterator = list.iterator();
		
		while(iterator.hasNext()) {
			long child = 0;
			Org org = iterator.next();
			OrgService orgservice = getOrgServiceImpl();
			if(context == null) 
				context = new OrgContext();
			context.setOnlyCnt(true);
			// Only the total count is taken, since the query runs count-only.
			child = orgservice.findOrgs(context, org.getOrgid(), false, new PageRequest(-1,-1)).getTotalCount();
			Element elem = org2Elem(doc, org, child, context);
			root.appendChild(elem);
		}
		
		return doc;
	}

	/**
	 * Short element for listings: only id, caption, locked flag, child count and the three
	 * expression fields, unlike saveOrg, which writes every property.
	 */
	protected Element org2Elem(Document doc, Org org, long child, OrgContext orgContext) {
		Element elem = doc.createElement("orgobj");
		elem.setAttribute("type", "org");
		elem.setAttribute("isVirtual", Boolean.toString(false));
		elem.setAttribute("childNum", Long.toString(child));
		saveValue2Elem("orgid", org.getOrgid(), elem);
		saveValue2Elem("caption", org.getCaption(), elem);
		saveValue2Elem("locked", Boolean.toString(org.isLocked()), elem);
		saveExp(org, elem, orgContext);
		return elem;
	}
	
	/**
	 * Writes every entity property as a field with raw value, display text and, for coded
	 * properties, upcode, followed by the three expression fields.
	 */
	protected void saveOrg(Org org, Element elem, OrgContext orgContext) {
		List<Property> orgFields = getOrgServiceImpl().getEntityInfo().getProperties();
		Property property = null;
		int length = orgFields.size();
		for(int i = 0; i < length; i++) {
			property = orgFields.get(i);
			String name = property.getName();
			Object obj = org._exp_getProperty(name, null);
			
			saveValue2Elem(name, obj, elem, (PropertyBeanAbs)property, org, orgContext);
		}
		saveExp(org, elem, orgContext);
	}
	
	/**
	 * Evaluates the configured node icon, show text and font colour expressions against this org;
	 * each gives an empty string when unset or failing.
	 */
	protected void saveExp(Org org, Element elem, OrgContext orgContext) {
		saveValue2Elem("_orgicon_", evalOrg(new Expression(baseconfig.getNodeIcon()), org, orgContext), elem);
		saveValue2Elem("_orgtext_", evalOrg(new Expression(baseconfig.getShowText()), org, orgContext), elem);
		saveValue2Elem("_orgcolor_", evalOrg(new Expression(baseconfig.getFontColor()), org, orgContext), elem);
	}
	
	protected void saveValue2Elem(String name, Object value, Element elem) {
		saveValue2Elem(name,value,elem,null,null,null);
	}
	
	//将值转为字符串，空值返回空串
	protected String object2str(Object value){
		// Calendars and doubles use StrFunc's formatters, and a date that formats to null also
		// becomes empty text.
		if(value instanceof Calendar) {
			String date2str = StrFunc.date2str((Calendar)value, null);
			return date2str == null ? "" : date2str;
		}
		else if(value instanceof Double) {
			return StrFunc.double2str((Double)value);
		}
		return value == null ? "" : value.toString();
	}
	
	/**
	 * Appends a field with name and value. When a property is given, showval holds its display
	 * text. A C property bound to a code name also gets upcode, but only when its up-code
	 * expression yields a non-empty code that exists in the public dimension of that name.
	 */
	protected void saveValue2Elem(String name, Object value, Element elem, PropertyBeanAbs property, Org org, OrgContext orgContext) {
		Element field = elem.getOwnerDocument().createElement("field");
		XmlFunc.setElementAttribute(field, "name", name);
		XmlFunc.setElementAttribute(field, "value", object2str(value));
		if(property != null) {
			XmlFunc.setElementAttribute(field, "showval", OrgUtil.getShowText(property, value));
			if(property.getType() == 'C' && !StrFunc.isNull(property.getCodeName())) {
				String upcode = evalOrg(property.getUpCode(), org, orgContext);
				if(!StrFunc.isNull(upcode)) {
					IDimension dim = dimFactory.getPublicDimensionMgr().getDimension(property.getCodeName(), false);
					if(dim != null) {
						IDimensionItem item = dim.getTree().findDimensionItem(upcode, false);
						if(item != null) {
							XmlFunc.setElementAttribute(field, "upcode", upcode);
						}
					}
				}
			}
		}
		elem.appendChild(field);
	}
	
	/**
	 * Compiles the expression on every call, then evaluates it against the org wrapped in ExpOrg
	 * with the given context. Compile or evaluation errors are logged and give an empty string, as
	 * does a null or blank expression, so one bad formula does not stop the XML output.
	 */
	protected String evalOrg(Expression exp, Org org, OrgContext orgContext) {
		if(exp != null && !StrFunc.isNull(exp.toString())){
			try{
				exp.compile(new ServerExpCompilerHelper());
				return exp.evaluateString(new UserOrgExpEvaluateHelper(null, new ExpOrg(orgContext, org)));
			}catch(Exception e) {
				String errorMsg = I18N.getString("com.mellavex.eacl.action.actionorgmgr.calculationwrong"
						,"公式\"{0}\"计算出错", I18N.getDefaultLocale(), new Object[]{exp.toString()});
				SLF4J.error(errorMsg, e);
				return "";
			}
		}
		else {
			return "";
		}
	}
	
	protected String getOrcFreq() {
		return getOrgConfig().getFreq();
	}
	protected boolean isSC() {
		return getOrgConfig().isSlowchange();
	}
	
	/**
	 * Also read by setpm2req to decide org_lock.
	 */
	protected boolean isThirdDb() {
		return getOrgConfig().isThirdDb();
	}
	
	/**
	 * Admins pass every check. Others are checked on the org's own resource id for oper, which is
	 * either a ResourceOper id or one of the names "create", "edit" and "delete" used by the write
	 * handlers.
	 */
	protected boolean checkOrg(HttpServletRequest req, String orgid, String oper) {
		Login login = getLogin();
		if(login.isAdmin()){
			return true;
		}
		String rsid = ResourceUtil.getResourceId("EACL", EaclResourceConst.RES_TYPE_ORG.getType(), orgid);
		ResourceId resource = ResourceUtil.getResource(rsid);
		PmChecker pmcheck = WebUtils.getPmChecker(login);
		return pmcheck.check(resource, oper);
	}
	
	/**
	 * The date parameter sets the context date; missing or unparsable input falls back to now,
	 * passed as the parser default.
	 */
	protected OrgContext getContext(HttpServletRequest req) {
		String date = req.getParameter("date");
		OrgContext context = new OrgContext();
		context.setDate(StrFunc.parseCalendar(date, Calendar.getInstance()));
		return context;
	}
	
	/**
	 * Under slow change, moves the date to the start of its period: year start for Y, quarter
	 * start for Q, month start for M, and null for any other frequency. Example with Q: month
	 * index 7 gives 7 / 3 * 3 = 6, so day 1 of month 6 at midnight. Without slow change, or when
	 * parsing fails, the parsed value or null comes back unchanged.
	 */
	protected Calendar formatFromDate(String date) {
		Calendar cal = StrFunc.parseCalendar(date, null);
		if(isSC() && cal != null) {
			String freq = getOrcFreq();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			
			if("Y".equals(freq))
				month = 0;
			else if("Q".equals(freq))
				month = month / 3 * 3;
			else if("M".equals(freq))
				;
			else return null;
			
			cal.set(year, month, 1, 0, 0, 0);
			return cal;
		}
		return cal;
	}

	/**
	 * Under slow change, returns the last second of the period holding the date by moving to day 1
	 * of the next period and subtracting 1000 ms. Example with Q: month index 7 is quarter 2, so
	 * month 9, day 1, minus one second, which is the last second of month 8. An unknown frequency
	 * gives null.
	 */
	protected Calendar formatToDate(String date) {
		Calendar cal = StrFunc.parseCalendar(date, null);
		if(isSC() && cal != null) {
			String freq = getOrcFreq();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			
			if("Y".equals(freq)){
				year++;
				month = 0;
			}
			else if("Q".equals(freq)){
				int q = month / 3;
				month = (q + 1) * 3;
				// A quarter past the last one wraps: month 12 becomes month 0 of the next year.
				if(month >= 12){
					year++;
					month = month - 12;
				}
			}
			else if("M".equals(freq))
				month = month + 1;
			else return null;
			
			cal.set(year, month, 1, 0, 0, 0);
			cal.setTimeInMillis(cal.getTimeInMillis() - 1000);
			// A period that has not ended yet gets no end date.
			if(cal.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
				return null;
			}
			return cal;
		}
		return cal;
	}

	/**
	 * Exports the orgs under deptid into a temp file, then sends it as a zip download. The file is
	 * complete before headers are set, so a failed export can still answer with an alert script.
	 * The temp file is removed in finally, and errors from creating the file or closing the stream
	 * are stored on the request by WebUtils.setException.
	 */
	protected void doExportOrg(HttpServletRequest req, HttpServletResponse res) {
		String id = req.getParameter("deptid");
		try{
			File file = DefaultTempFileFactory.getInstance().createTempFile(null);
			OutputStream out = new FileOutputStream(file);
			long curtime = System.currentTimeMillis();
			String rid = "EACL$16$userorg";
			String rname = ResourceUtil.getResource(rid).getCaption(I18N.getDefaultLocale());
			
			try{
				OrgService orgservice = getOrgServiceImpl();
				orgservice.exportOrgs(getContext(req),id, out);
				
				String caption = I18N.getString("com.mellavex.eacl.action.actionorgmgr.exportorg","导出机构", I18N.getDefaultLocale(), null);
				loginfo(req, curtime, EaclUserOrgLogOperation.OP_EXPDP, caption, caption, rid, rname);
				doGetExportHeader(res, "org");
				StmFunc.stmCopyFrom(file.getAbsolutePath(), res.getOutputStream());
				
			}catch(Exception ex){
				String caption = I18N.getString("com.mellavex.eacl.action.actionorgmgr.failexportorg","导出机构失败", I18N.getDefaultLocale(), null);
				logerr(req, curtime, EaclUserOrgLogOperation.OP_EXPDP, caption, ex, rid, rname);
				
				try {
					ex.printStackTrace();
					WebUtils.outJavascript(res.getWriter(), getAlertScriptMsg(StrFunc.formatJsStr(StrFunc.exception2str(ex))));
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}finally{
				FileFunc.remove(file);
				out.close();
			}
			
		}catch (Exception ex) {
			WebUtils.setException(req,ex);
		}
	}
	
	/**
	 * Resets the response so nothing written earlier comes before the zip; the file name is the
	 * prefix, the current milliseconds and ".zip".
	 */
	protected void doGetExportHeader(HttpServletResponse response, String name) throws Exception {
		WebUtils.resetResponse(response);
		String filename = name + System.currentTimeMillis() + ".zip";
		WebUtils.setDownloadHeader(response, "application/zip", null, null, filename);
	}
	
	/**
	 * Accepts one uploaded .txt or .zip, and only the first file is used. The import runs under
	 * the module lock with options from parseOptions. The reply is JSON with msg, plus detail
	 * holding the exception text on failure. The temp dir and the uploaded files are removed in
	 * finally blocks.
	 */
	protected void doImportOrg(HttpServletRequest req, HttpServletResponse res) throws Exception {
		Login login = WebUtils.getLogin(req);
		PrintWriter out = res.getWriter();
		HttpServletRequestEx  upload = new HttpServletRequestEx(req);
		try{
			Map<String, Object> options = parseOptions(upload);
			FileItem[] files = upload.getFiles();
			long curtime = System.currentTimeMillis();
			String rid = "EACL$16$userorg";
			String rname = ResourceUtil.getResource(rid).getCaption(I18N.getDefaultLocale());
			UploadChecker uploadChecker = SpringContextHolder.getBean(UploadChecker.class);
			String uploadType="eacl-importorg";
			try{
				if(files.length==0) {
					ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgmgr.uploadfile","请上传文件!");
				}
				FileItem fItem = files[0];
				// Checked against the allowed extensions .zip and .txt before anything is read.
				uploadChecker.checkCanUpload(fItem, uploadType, login.getId(), new String[]{".zip",".txt"},new String[]{".txt"});
				String ext = FileFunc.extractFileExt(fItem.getName());
				OrgService orgservice = getOrgServiceImpl();
				
				String destdir = FileFunc.createTempDir(null, null, true);
				try{
					InputStream temp = null;
					try{
						// A .txt file is imported straight from the upload stream; any other
						// accepted file is treated as a zip.
						if(StrFunc.compareStr(ext, ".txt")){
							temp = fItem.getInputStream();
						}else{
							InputStream in = fItem.getInputStream();
							try{
								FileFunc.unzip(in, destdir);
							}finally{
								in.close();
							}
							// Only the first entry returned by listFiles is read, and its name
							// must start with "org".
							File[] listFiles = new File(destdir).listFiles();
							if(listFiles.length == 0) {
								ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgmgr.nullzip","导入的压缩文件里没内容");
							}
							File file = listFiles[0];
							String name = file.getName();
							if(!name.startsWith("org")) {
								ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionorgmgr.notorgzipfile", "导入的压缩文件内容不正确，请检查是否导入错误备份包。");
							}
							temp = new FileInputStream(file);
						}
						ResLockManager resLockManager = cluster.getResLockManager();
						resLockManager.lock("EACL$16$userorg", I18N.getString("com.mellavex.eacl.action.actionorgmgr.importorglock", "导入机构操作上锁"), login.getId());
						try{
							orgservice.importOrgs(temp, options);
						}finally{
							resLockManager.unlock("EACL$16$userorg", login.getId());
						}
					}finally{
						if(temp != null)
							temp.close();
					}
					
				}finally{
					FileFunc.removeDir(destdir);
				}
				// Reached only after a successful import, so failures do not update the upload
				// info for this user and upload type.
				uploadChecker.updateUploadInfo(uploadType, login.getId());
				String caption = I18N.getString("com.mellavex.eacl.action.actionorgmgr.importorg","导入机构", I18N.getDefaultLocale(), null);
				loginfo(req, curtime, EaclUserOrgLogOperation.OP_IMPDP, caption, caption, rid, rname);
				String msg = I18N.getString("com.mellavex.eacl.action.actionorgmgr.importorgsuccess","导入成功");
				JSONObject obj = new JSONObject();
				obj.put("msg", msg);
				out.print(obj.toString());
				
			}catch(Exception ex){
				String caption = I18N.getString("com.mellavex.eacl.action.actionorgmgr.failimportorg","导入机构失败", I18N.getDefaultLocale(), null);
				logerr(req, curtime, EaclUserOrgLogOperation.OP_IMPDP, caption, ex, rid, rname);
				ex.printStackTrace();
				JSONObject obj = new JSONObject();
				// msg passes through SecurityFunc.filter before it goes into the reply.
				obj.put("msg", SecurityFunc.filter(ex.getLocalizedMessage()));
				obj.put("detail", StrFunc.exception2str(ex));
				out.print(obj.toString());
			}
		}finally{
			upload.deleteUploadFiles();
		}
	}
	
	/**
	 * opt is 1 when slow change is on or clear is set, even if overwrite is also set; otherwise it
	 * is 3 for overwrite and 2 by default. module defaults to 0 and clearuser to false, and all
	 * three go to importOrgs.
	 */
	protected Map<String, Object> parseOptions(HttpServletRequestEx  upload) {
		//导入模式及选项
		int opt = 0;
		if(isSC() || StrFunc.parseBoolean(upload.getParameter("clear"), false))
			opt = 1;
		else if(StrFunc.parseBoolean(upload.getParameter("overwrite"), false))
			opt = 3;
		else opt = 2;
		
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("opt", opt);
		options.put("module", StrFunc.parseInt(upload.getParameter("module"), 0));
		options.put("clearuser", StrFunc.parseBoolean(upload.getParameter("clearuser"), false));
		return options;
	}
	
	/**
	 * msg must already be escaped for a JavaScript string, as doExportOrg does with
	 * StrFunc.formatJsStr.
	 */
	protected String getAlertScriptMsg(String msg) {
		return "alert(\"" + msg + "\")";
	}
	
	/**
	 * Builds the default form for a new org under parentid. ExpOrgFuncs.initOrg computes the
	 * defaults; if it throws, the error is logged and a blank org with that parent is used.
	 */
	protected void doGetDefalut(HttpServletRequest req, ClientResult result) throws Exception {
		OrgContext context = getContext(req);
		String parentid = req.getParameter("parentid");
		SecurityFunc.checkXSSParam(parentid);
		Org org = null;
		try {
			org = ExpOrgFuncs.initOrg(parentid, context);
		} catch(Exception e) {
			String errorMsg = I18N.getString("com.mellavex.eacl.action.actionorgmgr.calculationorgwrong"
					,"计算机构默认值出错", I18N.getDefaultLocale(), null);
			SLF4J.error(errorMsg, e);
			org = new Org();
			org.setParentId(parentid);
		}
		
		// initOrg may also return null, in which case nothing is written.
		if(org != null) {
			Document doc = XmlFunc.createDocument("orginfo");
			Element root = doc.getDocumentElement();
			Element elem = doc.createElement("orgobj");
			OrgEntityInfoBean orgEntity = getOrgServiceImpl().getEntityInfo();
			OrgProperty enable = orgEntity.getProperty("enabled");
			// enabled is forced true only when that property has no default expression, so a
			// configured default keeps its computed value.
			if(enable!=null){
				Expression defaultValue = enable.getDefaultValue();
				if(defaultValue == null || StrFunc.isNull(defaultValue.toString()))
					org.setEnabled(true);
			}
			elem.setAttribute("type", "org");
			org.setCreatedate(Calendar.getInstance());
			if(StrFunc.isNull(org.getCaption())) {
				org.setCaption(I18N.getString("com.mellavex.eacl.action.actionorgmgr.neworg", "新机构"));
			}
			// Under slow change, validity starts at the beginning of the current period and ends
			// at a fixed far date.
			if(isSC()) {
				org.setFromdate(formatFromDate(StrFunc.formatNowDateTime()));
				org.setTodate(StrFunc.parseCalendar("2099-12-31", null));
			}
			saveOrg(org, elem, context);
			root.appendChild(elem);
			
			result.setContentType("text/xml; charset=UTF-8");
			XmlFunc.saveDocument(doc, result.getOutputStream(), "UTF-8");
		}
	}

	/**
	 * start(curtime) stamps the entry with the time the handler began, not the time of logging.
	 */
	protected void loginfo(HttpServletRequest req, long curtime, Operation oper, String desc, String detail, String rid, String rname) {
		logService.create().start(curtime).op(oper).rid(rid).rname(rname).desc(desc).detail(detail).info().end().add();
	}
	
	/**
	 * Same as loginfo, but the entry is marked as an error and carries the exception.
	 */
	protected void logerr(HttpServletRequest req, long curtime, Operation oper, String desc, Exception e, String rid, String rname) {
		logService.create().start(curtime).op(oper).rid(rid).rname(rname).desc(desc).exception(e).error().end().add();
	}
}
