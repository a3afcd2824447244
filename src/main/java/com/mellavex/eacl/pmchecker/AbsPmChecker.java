/*
 * Decides whether the logged-in user may perform an operation on a resource by combining the
 * user's own permission collection with further collections that subclasses supply. The main check
 * first gives a subclass hook the chance to decide. It then looks for denials on the resource and
 * on every ancestor, and only after that for grants on the resource, a special subclass check, and
 * inherited grants, so a matching denial always wins over a grant. Each permission matches by
 * operation or the manage operation, by operation area, and by an optional logical condition
 * expression evaluated for the user. Organisation resources also get a SELF placeholder that
 * stands for the user's own organisations, which are loaded once and cached.
 */
package com.mellavex.eacl.pmchecker;

import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.eacl.exp.ServerExpEvaluateHelper;
import com.mellavex.eacl.exp.ServerExpressionCompiler;
import com.mellavex.eacl.login.EsLogin;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.OperAreaType;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eres.ResourceTree;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.exp.Expression;
import com.mellavex.exception.PermissionDenyException;
import com.mellavex.util.i18n.I18N;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 权限检查类，最终把能否授权的逻辑放到此。
 * 
 */
public abstract class AbsPmChecker implements PmChecker{
	protected static final Logger SLF4J = LoggerFactory.getLogger(AbsPmChecker.class);
	/**
	 * A permission whose operation is this id matches any requested operation in every
	 * checkResPermission and checkUpResPermission variant.
	 */
	public static final String MANAGER = ResourceOper.MANAGE.getOperId();
	@Autowired
	protected ResourceTree restree;
	protected String loginId;
	/**
	 * Filled on the first call to getUserInOrgs and never reset in this class, so it keeps the
	 * memberships read at that time.
	 */
	private Set<String> userInOrgs;
	/**
	 * Built lazily by getEvalHelper for the current user id and reused for every condition
	 * evaluation afterwards.
	 */
	protected ExpEvaluateHelper evalHelper;
	/**
	 * 获得个人的权限集合
	 * @return
	 */
	protected abstract PmCollection getOwnPmCache();

	/**
	 * 获得登录用户的id
	 * @return
	 */
	public abstract String getUserId();
	
	/**
	 * May return null; every caller here checks for null before iterating, and these collections
	 * are always consulted after the own collection.
	 */
	protected abstract List<PmCollection> listOtherPmCache();

	/**
	 * 辅助检查,0-无，1-授权，-1-拒绝
	 * 
	 * @param resource 要检查的资源
	 * @param operation 操作
	 * @param operarea 操作域
	 * @param pmChecker 权限Checker
	 * @return
	 */
	protected int helperCheck(ResourceId resource, String operation, int operarea, PmChecker pmChecker) {
		// The default 0 lets check fall through to the permission lookups; an override returns 1
		// to grant or -1 to deny before any denial or grant rule is consulted.
		return 0;
	}

	/**
	 * 权限检查
	 * 
	 * @param resource 要检查的资源
	 * @param parents 向上继承的资源
	 * @param operation 操作
	 * @param operarea 操作域
	 * @return
	 */
	public boolean check(ResourceId resource, Collection<ResourceId> parents, String operation, int operarea) {
		if (resource == null) {
			return false;
		}
		
		//辅助检查
		int state = helperCheck(resource,operation, operarea,this);
		if(state == -1){
			return false;
		}else if(state == 1){
			return true;
		}

		String id = resource.getId();
		//1 本身拒绝
		if (hasDenyPm(id, operation ,false,operarea)) {
			return false;
		}

		//组织的SELF权限，当本人在此组织内
		String selfOrg = ResourceUtil.getResourceId("EACL",
				EaclResourceConst.RES_TYPE_ORG.getType(),
				"SELF");
		boolean isOrgType = resource.getType() == EaclResourceConst.RES_TYPE_ORG.getType() && "EACL".equals(resource.getModuleId());
		if(isOrgType){
			// The name part of the organisation resource id is compared with the user's
			// organisation ids to decide whether SELF rules apply.
			if(getUserInOrgs().contains(ResourceUtil.getStrResId(id).getName())){
				//在此组织，判断SELF权限
				if(hasDenyPm(selfOrg ,operation,false,operarea)){
					return false;
				}
			}
		}

		//2 父级拒绝
		if (parents == null) {
			// When the caller passes null, the ancestors are derived from the resource, and this
			// list is also what especialCheck receives.
			parents = ResourceUtil.listParentResource(resource);
		}

		List<String> upResids = new ArrayList<String>();
		for (ResourceId res : parents) {
			upResids.add(res.getId());
		}
		
		//角色合并上级组织资源
		if(isOrgType){
			for (String orgid : getUserInOrgs()) {
				String resorg = ResourceUtil.getResourceId("EACL",
						EaclResourceConst.RES_TYPE_ORG.getType(),
						orgid);
				// Example: if the user is in org A and org A's resource id appears among the
				// ancestors of the checked org, SELF is appended once; break keeps it from being
				// added again for a second matching org.
				if(upResids.contains(resorg)){
					//只要父级包含本人所在的组织，就把SELF加入上级资源
					upResids.add(selfOrg);
					break;
				}
			}
		}

		// All ancestor denials are checked before any grant, so a deny inherited from a parent
		// overrides a direct grant on the resource.
		for (String resid : upResids) {
			if (hasDenyPm(resid, operation ,true,operarea)) {
				return false;
			}
		}

		//3 本人的资源授权
		if (hasPm(id, operation ,false,operarea)) {
			return true;
		}

		//4 个特殊判断
		if (especialCheck(resource, parents, operation)) {
			return true;
		}
		
		//组织的SELF权限，当本人在此组织内
		if(isOrgType){
			if(getUserInOrgs().contains(ResourceUtil.getStrResId(id).getName())){
				//在此组织，判断SELF权限
				if(hasPm(selfOrg ,operation,false,operarea)){
					return true;
				}
			}
		}
		
		// 5 向上继承权限
		for (String resid : upResids) {
			if (hasPm(resid, operation ,true,operarea)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 特殊权限验证，由子类实现。
	 * 
	 * @param resourceid
	 * @param upres
	 * @param oper
	 * @return
	 */
	protected boolean especialCheck(ResourceId resourceid, Collection<ResourceId> upres,
			String oper) {
		return false;
	}

	/**
	 * 判断该资源是否被我所拥有
	 * 
	 * @param resourceid
	 * @return
	 */
	protected boolean checkOwner(ResourceId resourceid) {
		// Ownership means the resource owner string equals the login id according to
		// StrFunc.compareStr.
		return StrFunc.compareStr(resourceid.getOwner(), loginId);
	}

	/**
	 * 权限检查
	 * 
	 * @param resourceid 要检查的资源
	 * @param operation 操作
	 * @return
	 */
	public boolean check(String resourceid, String operation) {
		ResourceId resource = restree.getResource(resourceid);
		return check(resource, operation);
	}

	/**
	 * 权限检查， deniedThrowit 用来设置是否抛出异常
	 * 
	 * @param resourceid 要检查的资源
	 * @param oper 操作
	 * @param deniedThrowit 是否抛出异常
	 * @return
	 */
	public boolean check(ResourceId resourceid, String oper, boolean deniedThrowit) {
		boolean result = check(resourceid, oper);
		if (!result && deniedThrowit) {
			// A null resource cannot yield an id for the message, so a separate message about the
			// empty parameter is thrown instead.
			if (resourceid == null) {
				throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.pmchecker.abspmchecker.residnoexist", "resourceid资源参数不能为空！"));
			}
			String resid = resourceid.getId();
			throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.pmchecker.abspmchecker.noresidoperauth", "您没有资源[{0}]的[{1}]权限进行该操作", new Object[] { resid,oper }));
		}
		return result;
	}

	/**
	 * 权限检查， deniedThrowit 用来设置是否抛出异常
	 * 
	 * @param resource 要检查的资源
	 * @param parents 向上继承的资源
	 * @param operation 操作
	 * @param deniedThrowit 是否抛出异常
	 * @return
	 */
	public boolean check(ResourceId resource, Collection<ResourceId> parents, String operation, boolean deniedThrowit) {
		boolean result = check(resource, parents, operation);
		if (!result && deniedThrowit) {
			if (resource == null) {
				throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.pmchecker.abspmchecker.residnoexist", "resourceid资源参数不能为空！"));
			}
			String resid = resource.getId();
			throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.pmchecker.abspmchecker.noresidoperauth", "您没有资源[{0}]的[{1}]权限进行该操作", new Object[] { resid,operation }));
		}
		return result;
	}

	/**
	 * 权限检查， deniedThrowit 用来设置是否抛出异常
	 * 
	 * @param resourceid 要检查的资源
	 * @param oper 操作
	 * @param deniedThrowit 是否抛出异常
	 * @return
	 */
	public boolean check(String resourceid, String oper, boolean deniedThrowit) {
		boolean result = check(resourceid, oper);
		if (!result && deniedThrowit) {
			// The message shows the raw string id that was passed, even when the tree found no
			// resource for it.
			throw new PermissionDenyException(I18N.getString("com.mellavex.eacl.pmchecker.abspmchecker.noresidoperauth", "您没有资源[{0}]的[{1}]权限进行该操作", new Object[] { resourceid,oper }));
		}
		return result;
	}
	
	/**
	 * 权限检查(指定域)
	 */
	public boolean check(ResourceId resourceid, String oper, int operarea) {
		// Passing null parents makes the main check compute the ancestors itself.
		return check(resourceid, null, oper, operarea);
	}
	
	/**
	 * 验证资源权限
	 * @param permission
	 * @param operation
	 * @return 0-无权限，1-有权限，-1-权限拒绝
	 */
	protected int checkResPermission(Permission permission,String operation){
		String oper = permission.getOperation();
		int operarea = permission.getOperarea();
		// A CHILDREN-only permission never applies to the resource itself, since only SELF or ALL
		// areas match here. The condition is tested before the deny flag, so a deny whose
		// condition is false yields 0 rather than -1.
		if((oper.equalsIgnoreCase(operation) || oper.equalsIgnoreCase(MANAGER))
				&& (operarea == OperAreaType.AREA_SELF.getType() ||
						operarea == OperAreaType.AREA_ALL.getType())){
			if(!evalPmCondition(permission)){
				return 0;
			}
			if(permission.isDeny()){
				return -1;
			}
			return 1;
		}
		return 0;
	}
	
	/**
	 * 验证资源权限(指定域)
	 * @param permission
	 * @param operation
	 * @param operarea
	 * @return 0-无权限，1-有权限，-1-权限拒绝
	 */
	protected int checkResPermission(Permission permission,String operation,int operarea){
		// Worked cases: if the requested area is CHILDREN and the permission is ALL, it matches;
		// if the requested area is ALL and the permission is CHILDREN, it returns 0; if the
		// requested area is SELF, the two-argument rules apply.
		if(operarea == OperAreaType.AREA_SELF.getType()){
			return checkResPermission(permission, operation);
		}else{
			String oper = permission.getOperation();
			int area = permission.getOperarea();
			if((oper.equalsIgnoreCase(operation) ||
					oper.equalsIgnoreCase(ResourceOper.MANAGE.getOperId()))
					&&((operarea == OperAreaType.AREA_CHILDREN.getType() &&
					(area == OperAreaType.AREA_CHILDREN.getType() || 
							area == OperAreaType.AREA_ALL.getType()))
					|| (operarea == OperAreaType.AREA_ALL.getType() &&
							area == OperAreaType.AREA_ALL.getType()))){
				if(!evalPmCondition(permission)){
					return 0;
				}
				if(permission.isDeny()){
					return -1;
				}
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * 验证上级资源权限
	 * @param permission
	 * @param operation
	 * @return 0-无权限，1-有权限，-1-权限拒绝
	 */
	protected int checkUpResPermission(Permission permission,String operation){
		String oper = permission.getOperation();
		int operarea = permission.getOperarea();
		// On an ancestor, a SELF-only permission does not propagate; only ALL or CHILDREN areas
		// reach descendants.
		if((oper.equalsIgnoreCase(operation) ||
			MANAGER.equalsIgnoreCase(oper))
				&&(operarea == OperAreaType.AREA_ALL.getType()
					|| operarea == OperAreaType.AREA_CHILDREN.getType())){
			if(!evalPmCondition(permission)){
				return 0;
			}
			if(permission.isDeny()){
				return -1;
			}
			return 1;
		}
		return 0;
	}
	
	/**
	 * 验证上级资源权限(指定域)
	 * @param permission
	 * @param operation
	 * @param operarea
	 * @return 0-无权限，1-有权限，-1-权限拒绝
	 */
	protected int checkUpResPermission(Permission permission,String operation,int operarea){
		// Outside the SELF case, the same area table as checkResPermission is used, so the
		// requested area and not the ancestor relation decides which areas match.
		if(operarea == OperAreaType.AREA_SELF.getType()){
			return checkUpResPermission(permission, operation);
		}else{
			String oper = permission.getOperation();
			int area = permission.getOperarea();
			if((oper.equalsIgnoreCase(operation) ||
					MANAGER.equalsIgnoreCase(oper))
					&&((operarea == OperAreaType.AREA_CHILDREN.getType() &&
					(area == OperAreaType.AREA_CHILDREN.getType() || 
							area == OperAreaType.AREA_ALL.getType()))
					|| (operarea == OperAreaType.AREA_ALL.getType() &&
							area == OperAreaType.AREA_ALL.getType()))){
				if(!evalPmCondition(permission)){
					return 0;
				}
				if(permission.isDeny()){
					return -1;
				}
				return 1;
			}
		}
		return 0;
	}

	/**
	 * 获得登录用户的表达式运算助手对象
	 * 
	 * @return
	 */
	protected synchronized ExpEvaluateHelper getEvalHelper() {
		// Synchronized, so concurrent first calls create a single helper for the checker.
		if (evalHelper == null) {
			evalHelper = new ServerExpEvaluateHelper(EsLogin.makeUserLogin(getUserId()));
		}
		return evalHelper;
	}

	/**
	 * 判断权限是否满足权限条件
	 * 
	 * @param pm
	 * @return
	 */
	protected boolean evalPmCondition(Permission pm) {
		Expression exp = pm.getPmConditionExp();
		// A permission without a condition always applies.
		if (exp == null) {
			return true;
		} 

		ExpEvaluateHelper evalHelper = getEvalHelper();
		if (evalHelper != null) {
			ServerExpCompilerHelper compilerHelper=new ServerExpCompilerHelper();
			ServerExpressionCompiler compiler=new ServerExpressionCompiler();
			try {
				// A new compiler and compiler helper are created on every evaluation, so the
				// expression is compiled again each time.
				exp.compile(compilerHelper, compiler);
				//只有逻辑型表达式才参与判断
				if (exp.getReturnType() == 'L') {
					return exp.evaluateBoolean(evalHelper);
				} else {
					return true;
				}
			} catch (Exception e) {
				//表达式计算出错
				String errorMsg = I18N.getString("com.mellavex.permission.pmchecker.abspmchecker.calculationwrong", 
						"计算权限条件表达式“{0}”出错", new Object[] { I18N.getDefaultLocale(), pm.getPmCondition() });
				SLF4J.error(errorMsg, e);
				// On failure a deny permission still takes effect, because true lets
				// checkResPermission return -1, while a grant is dropped because false yields 0.
				return pm.isDeny();
			}
		}
		return true;
	}

	/**
	 * checkReturn selects the outcome that counts: -1 when looking for denials, 1 when looking for
	 * grants; the first permission that produces it ends the scan.
	 */
	protected boolean hasPm(List<Permission> pms, String resourceid, String operation, boolean isUpRes, int operarea, int checkReturn) {
		if (pms != null) {
			if (isUpRes) {
				for (Permission pm : pms) {
					if (checkUpResPermission(pm, operation,operarea) == checkReturn) {
						return true;
					}
				}
			} else {
				for (Permission pm : pms) {
					if (checkResPermission(pm, operation,operarea) == checkReturn) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 判断资源权限是否被拒绝
	 * 
	 * @param resourceid
	 * @param operation
	 * @param isUpRes
	 * @return
	 */
	protected boolean hasDenyPm(String resourceid,String operation,boolean isUpRes){
		// Defaults to the SELF area, which makes the per-permission matching use the two-argument
		// rules.
		return hasDenyPm(resourceid, operation,isUpRes,OperAreaType.AREA_SELF.getType());
	}
	
	/**
	 * 判断资源权限是否被拒绝
	 * 
	 * @param resourceid
	 * @param operation
	 * @param isUpRes
	 * @param operarea
	 * @return
	 */
	public boolean hasDenyPm(String resourceid, String operation, boolean isUpRes,int operarea) {
		// If the own cache is null, other roles' denies are still consulted, as in hasPm.
		PmCollection pmCache = getOwnPmCache();
		// The flag passed to getPm is true for denial lookups here and false in the grant lookups
		// of hasPm.
		List<Permission> pms = pmCache != null ? pmCache.getPm(resourceid, true) : null;
		boolean res = hasPm(pms, resourceid, operation, isUpRes,operarea,-1);
		if(res){
			return true;
		}
		//判断其他角色权限
		List<PmCollection> pmcaches = listOtherPmCache();
		if (pmcaches != null) {
			for (PmCollection cache : pmcaches) {
				pms = cache.getPm(resourceid, true);
				res = hasPm(pms, resourceid, operation, isUpRes,operarea,-1);
				if(res){
					return true;
				}
			}
		}
		return false;
	}

	protected boolean hasPm(String resourceid, String operation ,boolean isUpRes) {
		// Defaults to the SELF area, as hasDenyPm does.
		return hasPm(resourceid, operation ,isUpRes,OperAreaType.AREA_SELF.getType());
	}

	/**
	 * 判断资源权限
	 * @param resourceid
	 * @param operation
	 * @param isUpRes
	 * @param operarea
	 * @return
	 */
	public boolean hasPm(String resourceid, String operation ,boolean isUpRes,int operarea) {
		// 检查本身权限
		PmCollection pmCache = getOwnPmCache();
		boolean res = false;
		if(pmCache != null){
			// Unlike hasDenyPm, a null own collection is skipped explicitly, and the other
			// collections are still consulted.
			List<Permission> pms = pmCache.getPm(resourceid, false);
			res = hasPm(pms, resourceid, operation, isUpRes,operarea,1);
			if(res){
				return true;
			}
		}
		
		//判断其他角色权限
		List<PmCollection> pmcaches = listOtherPmCache();
		if (pmcaches != null) {
			for (PmCollection cache : pmcaches) {
				List<Permission> pms = cache.getPm(resourceid, false);
				res = hasPm(pms, resourceid, operation, isUpRes,operarea,1);
				if(res){
					return true;
				}
			}
		}
		
		return false;
	}

	public Set<String> getOrgResouceids() {
		Set<String> ids = new HashSet<String>();
		List<Permission> orgViewPms = getOrgViewPms();
		//替换SELF
		for (Permission pm : orgViewPms) {
			String resId = pm.getResourceid();
			// Example: a permission on an id containing SELF, for a user in orgs A and B, yields
			// two ids with SELF replaced by A and by B; a user in no organisation gets none from
			// it.
			if(resId.indexOf("SELF") > -1){
				for (String orgId  : getUserInOrgs()) {
					ids.add(resId.replace("SELF", orgId));
				}
			}else{
				ids.add(resId);
			}
		}
		return ids;
	}
	
	/**
	 * 查询所有组织权限
	 * @return
	 */
	protected List<Permission> getOrgViewPms(){
		List<Permission> pms = new ArrayList<Permission>();
		//查询所有权限
		PmCollection ownPm = getOwnPmCache();
		// A null own collection or a null result from it is treated as having no own organisation
		// permissions.
		List<Permission> allPm = ownPm != null ? ownPm.getAllPm("EACL", EaclResourceConst.RES_TYPE_ORG.getType()) : null;
		if(allPm == null){
			allPm = new ArrayList<Permission>();
		}
		
		//混合其他角色
		List<PmCollection> pmcaches = listOtherPmCache();
		if (pmcaches != null) {
			for (PmCollection cache : pmcaches) {
				List<Permission> orgpms = cache.getAllPm("EACL", EaclResourceConst.RES_TYPE_ORG.getType());
				if(orgpms != null){
					allPm.addAll(orgpms);
				}
			}
		}
		
		//验证权限
		for (int i = 0; i < allPm.size(); i++) {
			Permission pm = allPm.get(i);
			//是否能看自己
			if(checkResPermission(pm, ResourceOper.VIEW.getOperId()) == 1){
				pms.add(pm);
			}else{
				//是否能看上级组织
				if(checkUpResPermission(pm, ResourceOper.VIEW.getOperId()) == 1){
					pms.add(pm);
				}
			}
		}
		
		return pms;
	}
	
	public boolean isAdmin() {
		// The default returns false; no checker here reports administrator status.
		return false;
	}
	
	/**
	 * 获取所有权限集合
	 * @return
	 */
	public List<PmCollection> getAllPm(){
		List<PmCollection> allPm = new ArrayList<PmCollection>();
		//用户本身角色
		PmCollection ownerPm = getOwnPmCache();
		// The own collection is added even if it is null, so the first element may be null.
		allPm.add(ownerPm);
		
		//混合其他角色
		List<PmCollection> otherPms = listOtherPmCache();
		if(otherPms != null && !otherPms.isEmpty()){
			allPm.addAll(otherPms);
		}
		return allPm;
	}
	
	public synchronized Set<String> getUserInOrgs(){
		if(userInOrgs == null){
			// Loaded through the Spring context on first use; the keys of the returned map serve
			// as the organisation ids compared with resource names and substituted for SELF.
			UserOrgServiceFactory factory = SpringContextHolder.getBean(UserOrgServiceFactory.class);
			userInOrgs = factory.getUserService().getOrgs(loginId, true).keySet();
		}
		return userInOrgs;
	}
}
