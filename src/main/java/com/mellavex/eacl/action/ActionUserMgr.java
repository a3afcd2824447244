/*
 * Serves the user-management screen: each request picks a handler through its "action" parameter
 * to browse, query, add, edit, remove, link, export, import, default-fill or locate users. The
 * add, edit, remove and org-link handlers check the caller's right on the org's resource (admins
 * pass), then call UserService while holding a cluster lock on one shared resource id. Add, edit,
 * remove, export and import also write info or error log entries. Read handlers render users as an
 * "orginfo" XML tree of "orgobj" elements holding "field" children. Locate walks the org tree
 * depth-first, using the "parents" list as a path stack and an OrgSearchObj as a per-request cache
 * of orgs and child lists.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgConfig;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.exp.ExpOrg;
import com.mellavex.eacl.exp.ExpOrgFuncs;
import com.mellavex.eacl.exp.ExpUser;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.eacl.exp.UserOrgExpEvaluateHelper;
import com.mellavex.eacl.log.EaclUserOrgModuleOperationRegistory;
import com.mellavex.eacl.org.BaseConfig;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.PropertyBeanAbs;
import com.mellavex.eacl.org.VirtualOrg;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.eacl.search.OrgSearchObj;
import com.mellavex.eacl.ukey.UkeyService;
import com.mellavex.eacl.user.LoginPwdStateService;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.eacl.user.UserProperty;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.dim.DimensionManagerFactory;
import com.mellavex.ecore.dim.IDimension;
import com.mellavex.ecore.dim.IDimensionItem;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceService;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.eweb.upload.HttpServletRequestEx;
import com.mellavex.eweb.upload.UploadChecker;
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
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 如何进行用户管理。
 */
@Controller
@RequestMapping({ "/eacl/usermgr" })
public class ActionUserMgr extends Action_Js {

	// Used only by saveValue2Elem to look up the public dimension named by a code-type property,
	// so an "upcode" attribute is written only when that code exists.
	@Autowired
	protected DimensionManagerFactory dimFactory;
	// Supplies the user icon expression that saveExp evaluates for every rendered user.
	@Autowired
	protected BaseConfig baseConfig;
	// Injected only when such a bean exists (required=false); loginfo and logerr write every log
	// entry through it.
	@Autowired(required=false)
	protected LogService logService;
	// Main source of OrgService, UserService and OrgConfig for almost every handler below.
	@Autowired
	protected UserOrgServiceFactory userorgservice;//机构service
	// Read only by doAdd, to derive the resource id of the new user for its log entry.
	@Autowired
	protected ResourceService resService;
	@Autowired
	protected UkeyService us;
	// Provides the ResLockManager that add, edit, remove and addUserOrg lock around their writes.
	@Autowired
	protected Cluster cluster;
	
	/**
	 * 与配置的用户id的规则进行匹配,大小写字母数字,排除空格
	 *     用户代码限制为字母、数字、下划线，横线组成
	 */
	public static final Pattern REG_NAME = Pattern.compile("[\\w|-]+");

	protected static final String USER_ORGIDS = "orgids";

	protected static final String USER_ORGCAPTIONS = "orgcaptions";

	protected static final String PROP_ORGCAPTION = "orgcaption";
	
	// Takes the login from WebUtils without a request argument, so checkOrg and checkUser can be
	// called from helpers that have no request at hand.
	protected Login getLogin(){
		return WebUtils.getLogin();
	}
	// saveUser reads isThirdDb from this to decide whether org membership fields are written.
	protected OrgConfig getOrgConfig() {
		return userorgservice.getOrgConfig();
	}

	// Receives errors that are logged and swallowed rather than rethrown, in evalUser and
	// doGetDefalut.
	protected static final Logger SLF4J = LoggerFactory
			.getLogger(ActionUserMgr.class);

	// Same factory type as userorgservice; doEdit reads the user's secondary orgs through this
	// one.
	@Autowired
	protected UserOrgServiceFactory usf;

	// doEdit calls setPwdChange on it when the logged-in user changes another user's password.
	@Autowired
	protected LoginPwdStateService lgService;

	// Matches "action" case-insensitively, except "locateuser", which must match exactly; a
	// missing or unknown action does nothing. Handlers write their own output into result or res,
	// so this always returns null.
	@Override
	protected String jsexecute(HttpServletRequest req,
			HttpServletResponse res, ClientResult result) throws Exception {
		String cmd = req.getParameter("action");
		if ("browseUsers".equalsIgnoreCase(cmd)) {
			this.doBrowse(req, result);
		} else if ("add".equalsIgnoreCase(cmd)) {
			this.doAdd(req, result);
		} else if ("addUserOrg".equalsIgnoreCase(cmd)) {
			this.doAddUserOrg(req, result);
		} else if ("edit".equalsIgnoreCase(cmd)) {
			this.doEdit(req, result);
		} else if ("remove".equalsIgnoreCase(cmd)) {
			this.doRemove(req, result);
		} else if ("query".equalsIgnoreCase(cmd)) {
			this.doQuery(req, result);
		} else if ("doexport".equalsIgnoreCase(cmd)) {
			// Export takes the raw response because it streams a zip download instead of writing
			// into the ClientResult.
			this.doExportUser(req, res);
		} else if ("doimport".equalsIgnoreCase(cmd)) {
			this.doImportUser(req, res,result);
		} else if ("getdefault".equalsIgnoreCase(cmd)) {
			doGetDefalut(req, result);
		}else if ("locateuser".equals(cmd)) {
			this.doLocate(req, result);
		}
		return null;
	}

	// The reply is the path to the next matching user, comma-joined without the root. Example:
	// start="x,A,B", userid="u1" gives parents [root,A,B]; if u2 after u1 in B matches, parents
	// become [root,A,B,u2] and "A,B,u2" is written.
	protected void doLocate(HttpServletRequest req, ClientResult result) {
		String text = req.getParameter("text");
		SecurityFunc.checkXSSParam(text);
		// An empty text also gives an empty reply, which the client reads as no match.
		if (StrFunc.isNull(text) || text.equals("*")) { // 值为星号，返回空
			result.getWriter().write("");
			return;
		}
		
		String userid = req.getParameter("userid");//当前查找页面位置的用户id
		SecurityFunc.checkXSSParam(userid);
		// machUser applies this pattern with find(), so it may match anywhere inside a user's id
		// or name.
		Pattern pattern = StrFunc.wildcard2RegexPattern(text);
		String parent = SecurityFunc.filter(req.getParameter("start"));//当前查找页面位置的机构列表
		OrgService orgService = this.userorgservice.getOrgService();
		String rootUpid = orgService.getEntityInfo().getRootUpid();		
		String[] starts = null;
		if (StrFunc.isNull(parent)) {
			starts = new String[] {rootUpid};
		} else {
			// Whatever the client sent first is overwritten with the real root, so the path always
			// starts at the root.
			starts = parent.split(",");
			starts[0] = rootUpid;
		}
		Login login = WebUtils.getLogin(req);
		List<String> parents = ArrayFunc.array2list(starts, null);
		
		OrgSearchObj orgSearchObj = new OrgSearchObj();
		// searchUser mutates parents in place; after a hit its last element is the found user id.
		this.searchUser(parents, orgSearchObj, pattern, login , userid , req);
		
		// Drops the root again before replying, since the client path does not include it.
		if (parents.size() > 0 && StrFunc.compareStr(rootUpid, parents.get(0))) 
			parents.remove(0); // 第一个不需要
		result.getWriter().write(parents.isEmpty() ? "" : ArrayFunc.list2Str(parents, ","));
	}

	/**
	 * 查找
	 * @param parents
	 * @param orgSearchObj
	 * @param pattern
	 * @param login
	 * @param userId 从此id后面开始查找
	 */
	protected void searchUser(List<String> parents, OrgSearchObj orgSearchObj,
			Pattern pattern, Login login, String userId, HttpServletRequest req) {
		// Tries the current org (last element of parents) after userId first; then its child orgs;
		// then, after popping it, its later siblings; then, popping again with findup, the levels
		// above. Each step stops as soon as continueFind returns false.
		if (parents == null || parents.isEmpty())
			return;
		// The last element is the org to search; earlier elements are its ancestors down from the
		// root.
		String currentOrgId = parents.get(parents.size() - 1);
		String nextUid = this.selectUserInOrgs(currentOrgId, userId,
				pattern);
		// A hit in the current org is appended so the path ends with the org and then the user.
		if (!StrFunc.isNull(nextUid)) { // 查找到符合要求的，则退出
			parents.add(nextUid);
			return;
		}
		
		// 查找当前层
		if(!this.continueFind(parents , orgSearchObj , pattern , login , null ,false , req))
			return;
		
		// 往上一层机构查找
		if(parents.isEmpty())
			return;
		// Popping the current org and passing it as compareRoleId makes continueFind skip every
		// sibling up to and including it, so only later siblings are searched.
		String compareRoleId = parents.remove(parents.size()-1);
		if(!this.continueFind(parents , orgSearchObj , pattern , login , compareRoleId , false , req ))
				return;
			
		// 往上两层查找
		if(parents.isEmpty())
			return;
		// With findup set, continueFind keeps popping and climbing whenever it reaches the last
		// child of a level without a hit.
		compareRoleId = parents.remove(parents.size()-1);
		if(!this.continueFind(parents , orgSearchObj , pattern , login , compareRoleId , true , req ))
				return;		
	}
	
	/**
	 * 继续查找
	 * @param parents
	 * @param orgSearchObj
	 * @param pattern
	 * @param login
	 * @param compareRoleId
	 * @return
	 */
	protected boolean continueFind(List<String> parents, OrgSearchObj orgSearchObj,
			Pattern pattern, Login login ,String compareRoleId, boolean findup , HttpServletRequest req) {
		// Searches the children of the org at the end of parents. Returns false once the search
		// has ended with a hit in parents or was handed to a nested searchUser, so the caller must
		// stop; true means this level ran out without a hit.
		if(parents.isEmpty())
			return false;
		
		OrgService orgService = this.getOrgServiceImpl();
		boolean isVorg = false; //上层机构是否是虚拟父机构，即当前机构是否是虚拟机构
		boolean isVparent = false;//当前机构是否是虚拟父机构
		// With a compareRoleId, the flag turns true on the child whose id matches, so that child
		// is skipped and scanning starts at the next. Example: children [A,B,C], compareRoleId B:
		// A and B are skipped, C is searched.
		boolean findsame = compareRoleId == null; //true:直接找到当前当前机构下的所有节点
		
		String orgid = parents.get(parents.size() - 1);
		String preOrgid = null;
		String vOrgParent = null;
		// getOrg returns null for "--", so that id is never treated as a virtual parent.
		Org org = this.getOrg(orgSearchObj , orgid);
		if(org != null && orgService.isVParentOrg(org))
				isVparent = true;
		// When the parent is a virtual parent, the current org is a virtual org, and its children
		// must be listed through that parent (vOrgParent below).
		if(parents.size() >= 2){// 判断是否存在相邻上层部门
			preOrgid = parents.get(parents.size() - 2);
			Org preOrg = this.getOrg(orgSearchObj , preOrgid);
			if(preOrg != null && orgService.isVParentOrg(preOrg))
				isVorg = true;
		}
		//这个if中查找虚拟机构下的人员或子虚拟机构
		if(isVparent){
			vOrgParent = orgid;
			List<VirtualOrg> vOrgs = orgService.findVOrg(null, orgid, new PageRequest(-1, -1)).list();
			if (vOrgs == null || vOrgs.isEmpty()) // 没有找到子部门，则退出
				return true;
			for(int i=0 ; i< vOrgs.size() ; i++) {
				VirtualOrg vOrgChild = vOrgs.get(i);
				if ( !findsame) {
					// A missing id is turned into an empty string before it is compared with
					// compareRoleId.
					if(vOrgChild.getId() == null)
						vOrgChild.setId("");
					findsame = StrFunc.compareStr(compareRoleId, vOrgChild.getId());//当前比较的root是否和作为参照的int查询到的相同
					//findup 为true表示向上查找
					if(i == vOrgs.size() - 1 && findup && !parents.isEmpty()){
						String checkrid = parents.remove(parents.size()-1);
						this.continueFind(parents , orgSearchObj , pattern , login , checkrid  , true , req );
					}	
				} else {
					
					// Lists the orgs that belong to this virtual org under the current virtual
					// parent, filtered by VIEW permission.
					List<Org> orgs = this.listOrgs(orgService, vOrgChild.getId(), login, vOrgParent);
					if (!orgs.isEmpty() && !findup) { // 有部门，往下找
						// Enters the virtual org and restarts the search there from its first
						// user.
						parents.add(vOrgChild.getId());
						this.searchUser(parents, orgSearchObj, pattern, login , null , req);
						return false;
					}
					if(i == vOrgs.size() - 1 && findup && !parents.isEmpty()){
						String checkrid = parents.remove(parents.size()-1);
						this.continueFind(parents , orgSearchObj , pattern , login , checkrid  , true , req );
					}
				}
			}
		}else{
			if(isVorg){
				vOrgParent = preOrgid;
			}
			List<Org> orgs;
			
			// A non-admin at the "--" level only sees root orgs that OrgUtil lists for the login;
			// the list is cached under "--" for later calls in the same search.
			if(!login.isAdmin() && StrFunc.compareStr(orgid, "--")) {
				// 非管理员用户查询根机构时，只列出其可见的根机构
				orgs = orgSearchObj.getOrgChilds(orgid);
				if(orgs==null) {
					orgs = OrgUtil.listRootOrgids(login,this.getContext(req));
					orgSearchObj.addOrgChilds(orgid, orgs);
				}
			}else {
				orgs = this.getOrgChilds(orgSearchObj, orgid, login, vOrgParent);
				orgs = this.listOrgs(orgService, orgid, login, vOrgParent);
			}
			
			if(orgs==null) {
				orgs = this.getOrgChilds(orgSearchObj, orgid, login, vOrgParent);
			}
			// No visible children means this level is done, and the caller goes on to siblings or
			// parents.
			if (orgs == null || orgs.isEmpty()) // 没有找到子部门，则退出
				return true;

			for(int i=0 ; i< orgs.size() ; i++) {
				Org childOrg = orgs.get(i);
				if ( !findsame) {
					findsame = StrFunc.compareStr(compareRoleId, childOrg.getId());//当前比较的root是否和作为参照的int查询到的相同
					if(i == orgs.size() - 1 && findup && !parents.isEmpty()){
						String checkrid = parents.remove(parents.size()-1);
						this.continueFind(parents , orgSearchObj , pattern , login , checkrid   , true , req);
					}	
				} else {
					// A child that is entered is searched from its first user, hence the null
					// start id.
					String nextUid = this.selectUserInOrgs(childOrg.getId(), null ,
							pattern);
					if (!StrFunc.isNull(nextUid)) { // 查找到符合要求的，则退出
						parents.add(childOrg.getId());
						parents.add(nextUid);
						return false;
					}

					// With no matching user in the child, it is descended into only when it has
					// its own sub-orgs; the lookup goes through the cache.
					List<Org> childOrgs = this.getOrgChilds(orgSearchObj, childOrg.getId(), login, null);
					if (!childOrgs.isEmpty()) { // 有部门，往下找
						parents.add(childOrg.getId());
						this.searchUser(parents, orgSearchObj, pattern, login , null , req);
						return false;
					}
					// After the last child while climbing, the next level up is searched for
					// siblings after the one just left.
					if(i == orgs.size() - 1 && findup && !parents.isEmpty()){
						String checkrid = parents.remove(parents.size()-1);
						this.continueFind(parents , orgSearchObj , pattern , login , checkrid  , true , req);
					}
				}
			}			
		}			
		// Reached only when no hit stopped the scan of this level.
		return true;	
	}
	
	// Caches each looked-up org in orgSearchObj, and passes even a null lookup result to addOrg;
	// "--" returns null with no lookup.
	private Org getOrg(OrgSearchObj orgSearchObj, String orgid) {
		if(StrFunc.compareStr(orgid,  "--"))
			return null;
		OrgService orgService = this.userorgservice.getOrgService();
		Org org = orgSearchObj.getOrg(orgid);
		if(org == null){
			org = orgService.query(null, orgid, false);
			orgSearchObj.addOrg(orgid, org);
		}
		return org;
	}
	
	/**
	 * 根据父的id查询该机构下的所有子机构或虚拟机构
	 * @param orgSearchObj
	 * @param orgid
	 * @param login
	 * @param vOrgParent
	 * @return
	 */
	private List<Org> getOrgChilds(OrgSearchObj orgSearchObj, String orgid,
			Login login, String vOrgParent) {

		// Child lists of the same id under a virtual parent are cached under a separate key.
		// Example: real children of "A" use key "A", virtual-parent children use "A_vorg".
		OrgService orgService = this.userorgservice.getOrgService();
		List<Org> orgChilds = null;
		String realId = orgid;
		if(!StrFunc.isNull(vOrgParent)){//根据其父查找虚拟机构
			realId = orgid + "_vorg";
			orgChilds = orgSearchObj.getOrgChilds(realId);
		}
		else
			orgChilds = orgSearchObj.getOrgChilds(orgid);
		if(orgChilds == null){
			orgChilds = this.listOrgs(orgService, orgid, login, vOrgParent);
			orgSearchObj.addOrgChilds(realId, orgChilds);
		}
		return orgChilds;
	}
	
	/**
	 * 获取orgid下的机构或根据父机构获取虚拟机构
	 * @param orgService
	 * @param orgid
	 * @param login
	 * @param vOrgParent
	 * @return
	 */
	protected List<Org> listOrgs(OrgService orgService, String orgid,
			Login login, String vOrgParent) {
		// Lists children either by virtual parent and org id or by plain parent org, then keeps
		// only those the login may VIEW.
		List<Org> orgs = null;
		if(!StrFunc.isNull(vOrgParent)){//根据其父查找虚拟机构
			orgs = orgService.findOrgByVid(null, vOrgParent, orgid, new PageRequest(-1,-1)).list();
			return this.checkSearchOrgs(orgs);
		}
		orgs = orgService.findOrgs(null, orgid, false, new PageRequest(-1, -1)).list();
		return this.checkSearchOrgs(orgs);
		
	}
	
	/**
	 * 根据 orgs，返回实际有权限的机构列表
	 * 
	 * @param org
	 * @return
	 */
	protected List<Org> checkSearchOrgs(List<Org> org) {
		// An empty list comes back as the same instance; otherwise a new list holds only orgs
		// passing checkOrg for VIEW, using the request bound in WebUtils.
		if (org.isEmpty())
			return org;
		
		HttpServletRequest req = WebUtils.getRequest();
		List<Org> orgs=new ArrayList<Org>();
		for (Org o : org) {
			if (this.checkOrg(req, o.getId(), ResourceOper.VIEW.getOperId()))
				orgs.add(o);
		}
		return orgs;
	}
	
	/**
	 * 判断机构orgid是否拥有操作oper的权限
	 * 
	 * @param req
	 * @param orgid
	 * @param oper
	 * @return
	 */
	protected boolean checkOrg(HttpServletRequest req, String orgid, String oper) {
		// Admins pass every check; others are checked against the EACL org resource built from
		// orgid.
		Login login = this.getLogin();

		if (login.isAdmin()) {
			return true;
		}
		String rsid = ResourceUtil.getResourceId("EACL", EaclResourceConst.RES_TYPE_ORG.getType(), orgid);
		ResourceId resource = ResourceUtil.getResource(rsid);
		PmChecker pmcheck = WebUtils.getPmChecker(login);

		return pmcheck.check(resource, oper);
	}

	/**
	 * 在指定的机构下从起始的用户id开始查询符合指定规则的用户id
	 * @param orgId 根机构id
	 * @param userId 起始用户id
	 * @param pattern 匹配规则
	 * @return 返回符合的用户id
	 */
	protected String selectUserInOrgs(String orgId, String userId,
			Pattern pattern) {
		// Starts just after userId when that id is in the org; if it is absent or empty, starts at
		// the first user. Example: users [u1,u2,u3], userId u2: start index 2, only u3 is tried.
		// Returns the first user that matches.
		if (orgId == null)
			return null;
		List<User> users = this.listUser(orgId);
		if (users == null || users.size() == 0)
			return null;
		int startIndex = 0;
		if (!StrFunc.isNull(userId))
			for (int k = 0; k < users.size(); k++) {
				if (StrFunc.compareStr(userId, users.get(k).getId())) {
					startIndex = k + 1;
					break;
				}
			}

		for (int i = startIndex; i < users.size(); i++) {
			User user = users.get(i);
			if (this.machUser(user, pattern))
				return user.getId();
		}
		return null;
	}

	/**
	 * 查询当前机构下的所有用户
	 * @param orgId 为空或root时返回null
	 * @return
	 */
	protected List<User> listUser(String orgId) {
		// "--" is compared ignoring case, and is handled like an empty id: no users are listed.
		boolean isroot = StrFunc.isNull(orgId)
				|| orgId.equalsIgnoreCase("--");
		if (isroot)
			return null;
		UserService uService = this.getUserServiceImpl();

		List<User> users = uService.find(orgId, new PageRequest(-1, -1))
				.list();
		return users;
	}

	/**
	 * 判断用户是否符合规则
	 * @param user
	 * @param pattern
	 * @return
	 */
	protected boolean machUser(User user, Pattern pattern) {
		// A null pattern never matches; the id is tried first, then the name, and a null value is
		// matched as "".
		if (pattern == null)
			return false;
		String id = user.getId();
		Matcher matcher = pattern.matcher(id == null ? "" : id);
		if (matcher.find())
			return true;
		
		String name = user.getName();
		matcher = pattern.matcher(name == null ? "" : name);
		return matcher.find();

	}

	// An unknown user id writes nothing; a found user is rendered with all properties, as of the
	// "date" request parameter.
	protected void doQuery(HttpServletRequest req, ClientResult result)
			throws Exception {
		String userid = req.getParameter("userid");
		UserService userservice = this.getUserServiceImpl();

		User user = userservice.query(userid, false);
		if (user != null) {
			Document doc = XmlFunc.createDocument("orginfo");
			Element root = doc.getDocumentElement();
			Element elem = doc.createElement("orgobj");
			elem.setAttribute("type", "user");
			this.saveUser(user, elem, true, this.getContext(req));
			root.appendChild(elem);
			
			result.setContentType("text/xml; charset=UTF-8");
			XmlFunc.saveDocument(doc, result.getOutputStream(), "utf-8");
		}
	}

	protected UserService getUserServiceImpl() {
		return this.userorgservice.getUserService();
	}

	protected OrgService getOrgServiceImpl() {
		return this.userorgservice.getOrgService();
	}

	/**
	 * 判断机构orgid下的用户是否拥有操作oper的权限
	 * 
	 * @param req
	 * @param orgid
	 * @param oper
	 * @return
	 */
	protected boolean checkUser(HttpServletRequest req, String orgid, String oper) {
		// Same check as checkOrg: rights on users are taken from the resource of the org they
		// belong to.
		Login login = this.getLogin();

		if (login.isAdmin()) {
			return true;
		}
		
		String rsid=ResourceUtil.getResourceId("EACL", EaclResourceConst.RES_TYPE_ORG.getType(), orgid);
		ResourceId resource = ResourceUtil
				.getResource(rsid);
		PmChecker pmcheck = WebUtils.getPmChecker(login);

		return pmcheck.check(resource, oper);
	}

	/**
	 * 将界面的终端机构用户的选择项(仅在本机构有效)删除
	 * 
	 * @param req
	 * @param result
	 */
	protected void doRemove(HttpServletRequest req, ClientResult result)
			throws Exception {
		// userids are separated by ";" and every id is removed from the same orgid.
		String userids = req.getParameter("userids");
		// 获取所选用户机构
		String orgid = req.getParameter("orgid");
		if( StrFunc.isNull(orgid)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionusermgr.orgidisnull", "用户所在机构id不能为空！");
		}
		// The org is looked up before anything is deleted.
		userorgservice.getOrgService().query((OrgContext) null, orgid, true);
		UserService userservice = this.getUserServiceImpl();
		
		if( StrFunc.isNull(userids)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionusermgr.useridsisnull", "需删除的用户id不能为空！");
		}
					
		// 用户id
		String[] userid = userids.split(";");
		// Users are deleted one by one; a failure is logged and rethrown, so earlier deletions
		// stay done and later ids are not tried.
		for (int i = 0; i < userid.length; i++) {
			long curtime = System.currentTimeMillis();
			String loguserid = userid[i];
			User user = userservice.query(loguserid, true);
			String userCaption = user == null?null:user.getCaption();			
			String rid=ResourceUtil.getResourceId("EACL",
					EaclResourceConst.RES_TYPE_USER.getType(), loguserid);
			String rname = user.getCaption();
			try {
				// The user must belong to the org, as primary or secondary org, and the login
				// needs "delete" on that org.
				if (!this.isUserInOrg(userservice, user, loguserid, orgid)
						|| !this.checkUser(req, orgid, "delete"))
					throw new PermissionDenyException(I18N.getString(
							"com.mellavex.eacl.action.actionusermgr.permissiondenydelete",
							"您没有用户“{0}”的(删除)权限", new Object[] { loguserid }));
				ResLockManager lockManager = cluster.getResLockManager();
				String lockdesc = I18N.getString("com.mellavex.eacl.action.actionusermgr.delteuserlockpersonal","删除用户给机构用户上锁");
				// The same lock id is used by add, edit, remove and addUserOrg, so their writes
				// run one at a time; unlock sits in finally so a failed delete still releases it.
				String lockrid = "EACL$16$userorg";
				lockManager.lock(lockrid, lockdesc, WebUtils.getLogin(req).getId());
				try{
					userservice.delete(orgid, loguserid);
				}finally{
					lockManager.unlock(lockrid, WebUtils.getLogin(req).getId());
				}
				String dec = I18N.getString("com.mellavex.eacl.action.actionusermgr.deleteusersess", "删除用户“{0}”成功", I18N.getDefaultLocale(), new Object[]{loguserid});
				loginfo(req, curtime, loguserid, userCaption,
						EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_DELUSER, dec, dec,rid,rname);
			} catch (Exception e) {
				String errMsg = I18N.getString("com.mellavex.eacl.action.actionusermgr.deleteuserfail", "删除用户“{0}”失败", I18N.getDefaultLocale(), new Object[]{loguserid});
				logerr(req, curtime, loguserid, userCaption,
						EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_DELUSER, errMsg, e,rid,rname);
				ExceptionHandler.rethrowRuntimeException(e);
			}
		}

		// 返回操作成功信息
		result.getWriter().print("success");
	}

	// True when orgid is the user's primary org or a key in the map of orgs returned by getOrgs; a
	// null user is never in an org.
	private boolean isUserInOrg(UserService userservice, User user, String userid, String orgid) {
		if (user == null)
			return false;
		if (StrFunc.compareStr(user.getOrgid(), orgid))
			return true;
		Map<String, String> orgs = userservice.getOrgs(userid, false);
		return orgs != null && orgs.containsKey(orgid);
	}

	protected void doEdit(HttpServletRequest req, ClientResult result)
			throws Exception {
		// getUserFromReq builds the changed user, while orUser is the stored one; permission is
		// judged on the stored org.
		long curtime = System.currentTimeMillis();
		UserService userservice = this.getUserServiceImpl();
		User user = this.getUserFromReq(userservice, req);
		String userid = user.getUserid();
		
		String rid=ResourceUtil.getResourceId("EACL",
				EaclResourceConst.RES_TYPE_USER.getType(), userid);
		String rname = user.getCaption();
		try{
			Map<String, String> minorOrgs = usf.getUserService().getOrgs(userid, false);
			User orUser = userservice.query(userid, true);
			// 如果不可编辑用户所在的部门则判断用户的兼职机构是否可编辑
			if (!this.checkUser(req, orUser.getOrgid(),
							"edit")) {
				boolean edituser = false;
				// Without "edit" on the primary org, "edit" on any one secondary org is enough.
				String[] orgids = ArrayFunc.array2stringArray(minorOrgs.keySet().toArray());
				for (int i = 0; i < orgids.length; i++) {
					if (this.checkUser(req, orgids[i], "edit")) {
						edituser = true;
						break;
					}
				}
				if (!edituser)
					throw new PermissionDenyException(I18N.getString(
							"com.mellavex.eacl.action.actionusermgr.permissiondenyedit",
							"您没有用户“{0}”的(编辑)权限", new Object[]{userid}));
			}
			
			String newOrgid = user.getOrgid();
			// Moving the user to another org also needs "create" on the new org, which is looked
			// up first.
			if ( !StrFunc.compareStr(orUser.getOrgid() , newOrgid)){
				OrgService orgService = this.userorgservice.getOrgService();
				orgService.query((OrgContext)null, newOrgid, true);
				
				if (!this.checkUser(req, newOrgid,"create")) 
					throw new PermissionDenyException(I18N.getString(
							"com.mellavex.eacl.action.actionusermgr.nocreateauthnochangeorg",
							"您没有新机构【{0}】新增权限,无法将用户【{1}】修改到新机构下。", 
							new Object[] { newOrgid, userid }));//权限不足,不能将用户userid改到新机构newOrgid下
			}
			Login login = WebUtils.getLogin(req);
			ResLockManager lockManager = cluster.getResLockManager();
			String lockdesc = I18N.getString("com.mellavex.eacl.action.actionusermgr.edituserlockpersonal","编辑用户给机构用户上锁");
			String lockrid = "EACL$16$userorg";
			lockManager.lock(lockrid, lockdesc, login.getId());
			try{
				userservice.modify(user);
				// The password change runs after modify inside the same lock; it is skipped unless
				// "editpwd" is true.
				boolean editpwd = StrFunc.parseBoolean(req.getParameter("editpwd"), false);
				if (editpwd){
					String newpwd = req.getParameter("password");
					userservice.changePassword(login, user.getUserid(),
							StrFunc.encryptPassword(user.getPassword()), StrFunc.encryptPassword(newpwd));
					// Changing someone else's password is recorded for that user; changing one's
					// own is not.
					if (!StrFunc.compareStr(login.getId(), user.getId())) {
						lgService.setPwdChange(user.getId());
					}
				}
			}finally{
				lockManager.unlock(lockrid, login.getId());
			}
			String caption = I18N.getString("com.mellavex.eacl.action.actionusermgr.modiuser","修改用户“{0}”"
					, I18N.getDefaultLocale(), new Object[]{userid});
			loginfo(req, curtime, userid, user.getCaption(),EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_EDITUSER, caption, caption,rid,rname);
		}catch(Exception e){
			String errMsg = I18N.getString("com.mellavex.eacl.action.actionusermgr.modiuserfail","修改用户“{0}”失败"
					, I18N.getDefaultLocale(), new Object[]{userid});
			// The failure is logged under the same resource id and caption, then rethrown so the
			// "success" reply is not written.
			logerr(req, curtime, userid, user.getCaption(), EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_EDITUSER, errMsg, e,rid,rname);
			ExceptionHandler.rethrowRuntimeException(e);
		}

		// 返回操作成功信息
		result.getWriter().print("success");
	}

	protected void doAddUserOrg(HttpServletRequest req, ClientResult result)
			throws Exception {
		// Links an existing user to one more org with the given caption; needs "create" on that
		// org and writes no log entry.
		UserService userservice = this.getUserServiceImpl();
		String userid = req.getParameter("userid");
		String orgid = req.getParameter("orgid");
		String orgcaption = req.getParameter("orgcaption");
		UserOrg user = new UserOrg(userid, orgid, orgcaption, false);

		if (!this.checkUser(req, user.getOrgid(),
				"create")) {
			throw new PermissionDenyException(I18N.getString(
					"com.mellavex.eacl.action.actionusermgr.permissiondenycreate",
					"您没有用户“{0}”的(新增)权限", new Object[]{userid}));
		}
		Login login = WebUtils.getLogin(req);
		ResLockManager lockManager = cluster.getResLockManager();
		String lockdesc = I18N.getString("com.mellavex.eacl.action.actionusermgr.adduseredlockpersonal","添加已存在用户到结构中给机构用户上锁");
		String lockrid = "EACL$16$userorg";
		lockManager.lock(lockrid, lockdesc, login.getId());
		try{
			userservice.addUserOrg(user);
		}finally{
			lockManager.unlock(lockrid, login.getId());
		}
		// 返回操作成功信息
		result.getWriter().print("success");
	}

	protected void doAdd(HttpServletRequest req, ClientResult result)
			throws Exception {
		long curtime = System.currentTimeMillis();
		UserService userservice = this.getUserServiceImpl();
		User user = this.getUserFromReq(userservice, req);
		String userid = user.getUserid();
		
		// The resource id is derived before the checks so the failure log can carry it too.
		String rid=resService.obj2Resource(user).getId();
		String rname = user.getCaption();
		
		try{
			if (!this.checkUser(req, user.getOrgid(),
							"create")) {
				throw new PermissionDenyException(I18N.getString(
						"com.mellavex.eacl.action.actionusermgr.permissiondenycreate",
						"您没有用户“{0}”的(新增)权限", new Object[]{userid}));
			}
			Login login = WebUtils.getLogin(req);
			ResLockManager lockManager = cluster.getResLockManager();
			String lockdesc = I18N.getString("com.mellavex.eacl.action.actionusermgr.adduserlockpersonal","添加用户给机构用户上锁");
			String lockrid = "EACL$16$userorg";
			lockManager.lock(lockrid, lockdesc, login.getId());
			try{
				userservice.add(user);
			}finally{
				lockManager.unlock(lockrid, login.getId());
			}
			String caption = I18N.getString("com.mellavex.eacl.action.actionusermgr.adduser","添加用户“{0}”"
					, I18N.getDefaultLocale(), new Object[]{userid});
			loginfo(req, curtime, userid, user.getCaption(), EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_NEWUSER, caption, caption,rid,rname);
		}catch(Exception e){
			String errMsg = I18N.getString("com.mellavex.eacl.action.actionusermgr.adduserfail","添加用户“{0}”失败"
					, I18N.getDefaultLocale(), new Object[]{userid});
			logerr(req, curtime, userid, user.getCaption(), EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_NEWUSER, errMsg, e,rid,rname);
			ExceptionHandler.rethrowRuntimeException(e);
		}

		// 返回操作成功信息
		result.getWriter().print("success");
	}

	protected User getUserFromReq(UserService userservice,
			HttpServletRequest req) throws Exception {
		// Parses and validates the request into a User: a new one for action "add", otherwise the
		// stored user with the sent values applied, plus extension properties.
		String id = req.getParameter("userid");
		if( StrFunc.isNull(id)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionusermgr.useridisnull", "用户代码不能为空！");
		}
		
		
		// 参数判断
		String caption = req.getParameter("caption");
		if( StrFunc.isNull(caption)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionusermgr.captionisnull", "用户名称不能为空！");
		}

		// A caption sent escaped is unescaped first, so the XSS check sees the real text.
		Boolean escape = StrFunc.parseBoolean(req.getParameter("escape"),false);
		if(escape != null && escape) {
			// 如果上次是escape过的，则需保持中文名称
			caption = StrFunc.unescapeURIComponent(caption);
		}
		SecurityFunc.checkXSSParam(caption);

		String orgid = req.getParameter("orgid");
		if( StrFunc.isNull(orgid)) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionusermgr.orgidisnull", "用户所在机构id不能为空！");
		}
		SecurityFunc.checkXSSParam(orgid);
		// The org is looked up here before the user is built.
		userorgservice.getOrgService().query((OrgContext) null, orgid, true);

		// 如果参数不存在，则默认值为true
		boolean enabled = StrFunc.parseBoolean(req.getParameter("enabled"),true);
		String email = req.getParameter("email");
		SecurityFunc.checkXSSParam(email);
		String tel = req.getParameter("tel");
		SecurityFunc.checkXSSParam(tel);
		boolean editpwd = StrFunc.parseBoolean(req.getParameter("editpwd"), false);
		String passw0rd = req.getParameter("password");
		SecurityFunc.checkXSSParam(passw0rd);
		String efecdate = req.getParameter("effectivedate");
		SecurityFunc.checkXSSParam(efecdate);

		String ukey = req.getParameter("ukey");
		// The ukey parameter is checked for this id only when ukeys are in use.
		if( us.isUseUkey()) {
			SecurityFunc.checkXSSParam(ukey);
			us.checkUkey(ukey, id);
		}

		// 添加操作类型
		String cmd = req.getParameter("action");

		User user = null;
		Calendar lastedittime = Calendar.getInstance();
		lastedittime.setTime(new Date());
		Calendar efeDate = StrFunc.parseCalendar(efecdate, null);

		if (StrFunc.compareStr(cmd, "add")) {
			try {
				// New user ids must match REG_NAME; a failure is rethrown under the
				// usercodeillegal message.
				SecurityFunc.checkParam(null, id, REG_NAME);
			} catch (IllegalArgumentException e) {
				ExceptionHandler.rethrowRuntimeException(e, "com.mellavex.eacl.action.actionusermgr.usercodeillegal",
						"用户代码输入不合法，只能由字母、数字、下划线、及横线构成！");
			}
			// Without "editpwd" the initial password is the id itself. Example: id "zhang" is
			// stored with the encrypted form of "zhang".
			if (!editpwd) { // 计算用户默认密码
				passw0rd = id;
			}

			String orgcaption = req.getParameter("orgcaption");
			user = new User(id, caption, orgid, StrFunc
					.encryptPassword(passw0rd), enabled, email, tel,
					lastedittime, lastedittime, efeDate);
			user.setOrgcaption(orgcaption);
			user.setUkey(ukey);
			
		} else {
			// For edits, "enabled" is always overwritten (true when missing); other fields change
			// only when sent.
			user = userservice.query(id, true).clone();
			user.setLastmodifytime(lastedittime);
			user.setEnabled(enabled);
			if (!StrFunc.isNull(orgid)) {
				user.setOrgid(orgid);
			}
			if (!StrFunc.isNull(caption)) {
				user.setCaption(caption);
			}
			// A missing email keeps the old one, while an empty email parameter clears it; tel,
			// effectivedate and ukey work the same way.
			if (email != null) {
				user.setEmail(email);
			}
			if (tel != null) {
				user.setTel(tel);
			}
			// A present but unparsable date gives a null efeDate, which clears the effective date.
			if (efecdate != null) {
				user.setEffectivedate(efeDate);
			}
			if (ukey != null) {
				user.setUkey(ukey);
			}
		}

		// 用户自定义扩展属性的处理
		UserProperty pro = null;
		String name = null;
		UserEntityInfoBean entity = userservice.getEntityInfo();
		Iterator<UserProperty> it = entity.getExtProperties();
		while (it.hasNext()) {
			pro = it.next();
			name = pro.getName();
			// Type 'N' is parsed as a double, with 0 when missing or invalid; other types go
			// through ExpOrgFuncs.convertObj.
			if (pro.getType() == 'N') {
				user.setExtValue(name, StrFunc.parseDouble(req.getParameter(name), 0));
			} else {
				user.setExtValue(name, ExpOrgFuncs.convertObj(pro.getType(),
						req.getParameter(name)));
			}
		}

		return user;
	}

	protected void doBrowse(HttpServletRequest req, ClientResult result)
			throws Exception {
		// Lists the users of one org as XML; an empty org writes nothing.
		String deptid = req.getParameter("deptid");// 要查询用户的机构id
		if( StrFunc.isNull(deptid)) {
			// 这里不抛出异常，防止界面调用时，机构id未传递导致的错误
			return;
		}
		OrgContext context = this.getContext(req);
		Org org = this.getOrgServiceImpl().query(context, deptid, false);
		if( org == null ) {
			// An unknown org id fails with its id in the message.
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionusermgr.orgidnotexist", "机构id{0}不存在，无法查询机构下的用户！", new Object[]{deptid});
		}
		UserService userservice = this.getUserServiceImpl();
		Collection<User> list = userservice.find(deptid, new PageRequest(-1, -1)).list();
		if( list.size() > 0) {
			// Browsing uses saveUsers, which writes a short field set instead of every property.
			Document doc = this.saveUsers((User[])ArrayFunc.list2array(list), context, org);
			result.setContentType("text/xml; charset=UTF-8");
			XmlFunc.saveDocument(doc, result.getOutputStream(), "UTF-8");
		}
	}

	protected Document saveUsers(User[] users, OrgContext orgContext, Org org)
			throws Exception {
		// Each user gets userid, caption, orgid and icon fields, then saveUser without properties,
		// which may add orgid again with the membership fields.
		Document doc = XmlFunc.createDocument("orginfo");
		Element root = doc.getDocumentElement();
		Element elem = null;
		User user = null;
		for (int i = 0; i < users.length; i++) {
			elem = doc.createElement("orgobj");
			elem.setAttribute("type", "user");

			user = users[i];
			saveValue2Elem("userid", user.getUserid(), elem);
			saveValue2Elem("caption", user.getCaption(), elem);
			saveValue2Elem("orgid", user.getOrgid(), elem);

			this.saveExp(user, elem, org, orgContext);
			this.saveUser(user, elem, false, null);

			root.appendChild(elem);
		}
		return doc;
	}

	// With saveProps every entity property is written first; the membership fields follow unless
	// the org config is a third-party db.
	protected void saveUser(User user, Element elem, boolean saveProps, OrgContext orgContext) {
		// 保存三方字段数据
		if (saveProps) {
			this.saveUserThird(user, elem, orgContext);
		}
		// 非三方用户机构才保存属性

		boolean isthirddb=this.getOrgConfig().isThirdDb();
		// 机构相关信息
		if (!isthirddb) {
			this.saveValue2Elem("orgid", user.getOrgid(), elem);
			this.saveValue2Elem("orgcaption", user.getOrgcaption(), elem);
			// Example: orgs {A:"Sales", B:"HR"} give orgids "A;B" and orgcaptions "Sales;HR", in
			// the map's order.
			Map<String, String> orgs = this.getUserServiceImpl().getOrgs(
					user.getUserid(), false);
			this.saveValue2Elem("orgids", ArrayFunc.array2Str(orgs.keySet()
					.toArray(), ";"), elem);
			this.saveValue2Elem("orgcaptions", ArrayFunc.array2Str(orgs
					.values().toArray(), ";"), elem);
		}

	}

	protected void saveUserThird(User user, Element elem, OrgContext orgContext) {
		// Writes every entity property with its PropertyBeanAbs, so show text and upcode can be
		// added; the user's org is looked up once for the formulas.
		List<Property> userFields = this.getUserServiceImpl().getEntityInfo()
				.getProperties();
		Org org = this.getOrgServiceImpl().query(orgContext, user.getOrgid(), false);
		int length = userFields.size();
		for (int i = 0; i < length; i++) {
			String userInfor = userFields.get(i).getName();
			// 不保存密码
			if( StrFunc.compareStrIgnoreCase(userInfor, "password")) {
				continue;
			}
			Object obj = user._exp_getProperty(userInfor, null);
			this.saveValue2Elem(userInfor, obj, elem,
					((PropertyBeanAbs) userFields.get(i)), user, org, orgContext);
		}
		this.saveExp(user, elem, org, orgContext);
	}

	protected void saveExp(User user, Element elem, Org org, OrgContext orgContext) {
		// The icon formula is evaluated against this user and org, giving "" when empty or
		// failing.
		this.saveValue2Elem("_usericon_", this.evalUser(new Expression(this.baseConfig.getUserIcon()), user, org, orgContext), elem);
	}

	protected void saveValue2Elem(String name, Object value, Element elem) {
		this.saveValue2Elem(name, value, elem, null, null, null, null);
	}

	protected String object2str(Object value) {
		// Calendars go through date2str, Doubles through double2str, and null becomes "", so the
		// value attribute is never null.
		if (value instanceof Calendar) {
			String date2str = StrFunc.date2str((Calendar) value, null);
			return (date2str == null ? "" : date2str);
		} else if (value instanceof Double) {
			return StrFunc.double2str((Double) value);
		}
		return (value == null ? "" : value.toString());
	}

	protected void saveValue2Elem(String name, Object value, Element elem,
			PropertyBeanAbs property, User user, Org org, OrgContext orgContext) {
		// Writes one "field" with name and value; with a property it adds "showval", and for a 'C'
		// property with a code name it adds "upcode" only when the evaluated code exists in that
		// dimension.
		Element field = elem.getOwnerDocument().createElement("field");
		XmlFunc.setElementAttribute(field, "name", name);
		XmlFunc.setElementAttribute(field, "value", this.object2str(value));
		if (property != null) {
			XmlFunc.setElementAttribute(field, "showval", OrgUtil
					.getShowText(property, value));
			if (property.getType() == 'C'
					&& !StrFunc.isNull(property.getCodeName())) {
				String upcode = this.evalUser(property.getUpCode(), user, org, orgContext);
				if (!StrFunc.isNull(upcode)) {
					IDimension dim = dimFactory.getPublicDimensionMgr()
							.getDimension(property.getCodeName(), false);
					if (dim != null) {
						IDimensionItem item = dim.getTree().findDimensionItem(
								upcode, false);
						if (item != null) {
							XmlFunc.setElementAttribute(field, "upcode", upcode);
						}
					}
				}
			}
		}
		elem.appendChild(field);
	}

	protected String evalUser(Expression exp, User user, Org org, OrgContext orgContext) {
		// Compiles and evaluates the formula with this user and org; a failure is logged and ""
		// returned, so one bad formula does not stop rendering.
		if (exp == null || StrFunc.isNull(exp.toString())) {
			return "";
		}
		try {
			exp.compile(new ServerExpCompilerHelper());
			return exp.evaluateString(new UserOrgExpEvaluateHelper(null,
					new ExpOrg(orgContext, org), new ExpUser(orgContext, user)));
		} catch (Exception e) {
			SLF4J.error(I18N.getString("com.mellavex.eacl.action.actionusermgr.gongshierror","公式\"{0}\"计算出错"
					, new Object[]{exp.toString()}), e);
		}
		return "";
	}
	
	/**
	 * 导出用户到zip文件
	 * 
	 * @param req
	 * @param res
	 */
	protected void doExportUser(HttpServletRequest req,
			HttpServletResponse res) {
		// The export goes to a temp file first, so a failure can still be shown as a script alert
		// instead of a broken download.
		String id = req.getParameter("deptid");
		long curtime = System.currentTimeMillis();
		String	rid = "EACL$16$userorg";
		String rname = ResourceUtil.getResource(rid).getCaption(I18N.getDefaultLocale());
		try {
			File file = DefaultTempFileFactory.getInstance().createTempFile(null);
			try {				
				OutputStream out = new FileOutputStream(file);
				try {
					UserService userservice = this.getUserServiceImpl();
					userservice.exportUsers(id, out);
					String caption = I18N.getString("com.mellavex.eacl.action.actionusermgr.exportuser","导出用户", I18N.getDefaultLocale(), null);
					loginfo(req, curtime, "--", 
							I18N.getString("com.mellavex.eacl.action.actionusermgr.rootuser","根用户", I18N.getDefaultLocale(), null),
							EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_EXPUSER, caption, caption, rid, rname);
					// Headers are set only after the export succeeded, because doGetExportHeader
					// resets the response.
					this.doGetExportHeader(res, "user");					

					StmFunc.stmCopyFrom(file.getAbsolutePath(), res.getOutputStream());
				}catch(Exception ex){
					logerr(req, curtime, "--", 
							I18N.getString("com.mellavex.eacl.action.actionusermgr.rootuser","根用户", I18N.getDefaultLocale(), null),
							EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_EXPUSER, 
							I18N.getString("com.mellavex.eacl.action.actionusermgr.exportusererror","导出用户失败"), 
							ex, rid, rname);
					// out对象可能已经被用了的，所以这里需重新获取
					try {
						ex.printStackTrace();
						WebUtils.outJavascript(res.getWriter(),
								this.getAlertScriptMsg(StrFunc.formatJsStr(StrFunc
										.exception2str(ex))));
					}catch(Exception e) {
						e.printStackTrace();
					}

				} finally {
					// The file stream is closed before the finally below removes the temp file.
					out.close();
				}				
			}finally {
				FileFunc.remove(file);
			}
		} catch (Exception ex) {
			// Errors outside the inner handler, such as creating the temp file, are stored on the
			// request.
			WebUtils.setException(req, ex);
		}
	}
	
	protected void doGetExportHeader(HttpServletResponse response, String name)
			throws Exception {
		WebUtils.resetResponse(response);
		// The file name is the given name, the current millisecond count and ".zip", so repeated
		// exports get different names.
		String filename = name + System.currentTimeMillis() + ".zip";
		WebUtils.setDownloadHeader(response, "application/zip", null,
				null, filename);
	}

	/**
	 * 从zip文件导入用户
	 * 
	 * @param req
	 * @param result
	 */
	protected void doImportUser(HttpServletRequest req,HttpServletResponse res, ClientResult result)
			throws Exception {
		// Imports each uploaded zip in turn through UserService with one options map; upload files
		// are deleted in the outer finally, whatever the outcome.
		long curtime = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		String rid = "EACL$16$userorg";
		String rname = ResourceUtil.getResource(rid).getCaption(I18N.getDefaultLocale());
		
		PrintWriter out = res.getWriter();
		
		// 必需使用HttpServletRequestEx，可以删除错误的文件
		HttpServletRequestEx upload = new HttpServletRequestEx(req);
		
		UploadChecker uploadChecker = SpringContextHolder.getBean(UploadChecker.class);
		String uploadType = "eacl-importuser";

		try {
			int opt;

			// "clear" wins over "overwrite": both true gives opt 1, only overwrite gives 3,
			// neither gives 2.
			if (StrFunc.parseBoolean(upload.getParameter("clear"), false)) {
				opt = 1;
			} else if (StrFunc.parseBoolean(upload.getParameter("overwrite"),
					false)) {
				opt = 3;
			} else {
				opt = 2;
			}
			Map<String, Object> options = new HashMap<String, Object>();
			options.put("opt", opt);
			options.put("module", StrFunc.parseInt(upload.getParameter("module"), 0));
			
			FileItem[] files = upload.getFiles();

			try {
				// 导入用户信息
				for (int i = 0; i < files.length; i++) {
					FileItem fItem = files[i];

					// 检查是否可以上传
					uploadChecker.checkCanUpload(fItem, uploadType, login.getId(), 
							new String[] { ".zip" },
							new String[] { ".txt"});
	
					String ext = FileFunc.extractFileExt(fItem.getName());
					// Only a ".zip" extension is accepted after the upload checker passes the
					// file.
					if (!StrFunc.compareStr(ext, ".zip")) {
						ExceptionHandler
								.throwRuntimeException(
										"com.mellavex.eacl.action.usermanagerimpl.importfilemustbezip",
										"导入的必须是压缩的zip文件");
					}
					InputStream temp = fItem.getInputStream();					
					try {
						UserService userservice = this.getUserServiceImpl();
						userservice.importUsers(temp, options);
					} finally {
						if(temp!=null) {
							temp.close();
						}
					}
				}
				// Upload info is updated only after every file was imported.
				uploadChecker.updateUploadInfo(uploadType, login.getId());
				String caption = 
						I18N.getString("com.mellavex.eacl.action.actionusermgr.importuser","导入用户", I18N.getDefaultLocale(), null);
				loginfo(req, curtime, "--", 
						I18N.getString("com.mellavex.eacl.action.actionusermgr.rootuser","根用户", I18N.getDefaultLocale(), null),
						EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_IMPUSER, caption, caption, rid, rname);
				JSONObject obj = new JSONObject();
				obj.put("msg", I18N.getString("com.mellavex.eacl.action.actionusermgr.importsuccess","导入成功"));
				out.print(obj.toString());
			} catch (Exception ex) {
				String errMsg = I18N.getString("com.mellavex.eacl.action.actionusermgr.importuserfail","导入用户失败"
						, I18N.getDefaultLocale(), null);
				logerr(req, curtime, "--",
						I18N.getString("com.mellavex.eacl.action.actionusermgr.rootuser","根用户", I18N.getDefaultLocale(), null), EaclUserOrgModuleOperationRegistory.EaclUserOrgLogOperation.OP_IMPUSER,
						errMsg, ex, rid, rname);

				ex.printStackTrace();
				JSONObject obj = new JSONObject();
				// The message is filtered before going back in JSON, while "detail" carries the
				// full exception text.
				obj.put("msg", SecurityFunc.filter(ex.getLocalizedMessage()));
				obj.put("detail", StrFunc.exception2str(ex));
				out.print(obj.toString());
			}
		} finally {
			// 清除上传文件
			upload.deleteUploadFiles();
		}
	}

	protected String getAlertScriptMsg(String msg) {
		// Callers must pass msg already escaped for a JS string, as doExportUser does with
		// formatJsStr.
		return "alert(\"" + msg + "\")";
	}
	
	protected OrgContext getContext(HttpServletRequest req){
		// The context date comes from the "date" parameter, or the current time when it is missing
		// or unparsable.
		String date = req.getParameter("date");
		OrgContext context = new OrgContext();
		context.setDate(StrFunc.parseCalendar(date, Calendar.getInstance()));
		return context;
	}
	
	// Renders a prefilled user for the create form of org orgid; when initUser fails, a bare user
	// with only the org id is used.
	protected void doGetDefalut(HttpServletRequest req, ClientResult result) throws Exception{
		OrgContext context = getContext(req);
		String orgid = req.getParameter("orgid");
		String orgcaption = req.getParameter("orgcaption");
		User user = null;
		try {
			user = ExpOrgFuncs.initUser(orgid, context);
		} catch (Exception e) {
			String errMsg = I18N.getString("com.mellavex.eacl.action.actionusermgr.calculationuserwrong","计算用户默认值出错", I18N.getDefaultLocale(), null);
			SLF4J.error(errMsg, e);
			user = new User();
			user.setOrgid(orgid);
		}
		user.setOrgcaption(orgcaption);
		Document doc = XmlFunc.createDocument("orginfo");
		Element root = doc.getDocumentElement();
		Element elem = doc.createElement("orgobj");
		elem.setAttribute("type", "user");
		//如果不存在，默认为 true
		UserEntityInfoBean userEntity = this.getUserServiceImpl().getEntityInfo();
		// When the "enabled" property has no default formula, new users start enabled.
		Expression defaultValue = userEntity.getProperty("enabled").getDefaultValue();
		if(defaultValue==null || StrFunc.isNull(defaultValue.toString())){
			user.setEnabled(true);
		}
		//defult当前日期给密码最后修改日期
		user.setLastpwdmodifytime(Calendar.getInstance());
		//增加用户最后修改日期
		user.setLastmodifytime(Calendar.getInstance());
		
		// All properties are rendered, with formulas evaluated in the request's date context.
		this.saveUser(user, elem, true, context);
		root.appendChild(elem);

		result.setContentType("text/xml; charset=UTF-8");
		XmlFunc.saveDocument(doc, result.getOutputStream(), "utf-8");
	}
	
	protected void loginfo(HttpServletRequest req, long curtime, String userid, String userCaption, Operation oper, String desc, String detail, String rid, String rname) {
		// Records the start time, description, operation, resource id and name and detail at info
		// level.
		logService.create().start(curtime).desc(desc).op(oper).rid(rid).rname(rname).detail(detail).info().end().add();
	}

	protected void logerr(HttpServletRequest req, long curtime, String userid, String userCaption, Operation oper, String desc, Exception e, String rid, String rname) {
		// Same entry shape as loginfo, but carries the exception at error level instead of a
		// detail text.
		logService.create().start(curtime).desc(desc).op(oper).rid(rid).rname(rname).exception(e).error().end().add();
	}

}
