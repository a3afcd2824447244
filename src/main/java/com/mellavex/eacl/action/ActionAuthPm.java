/*
 * Serves the authorization screens under /eacl/authpm: it lists the operations a resource offers,
 * returns the permissions on a resource grouped by grantee, and saves a batch of added and removed
 * permissions. Saving parses two JSON arrays and drops entries that appear in both. It then builds
 * a readable description of each remaining change and hands the rest to the audit manager while a
 * cluster-wide lock is held. Each save outcome is written to the log service, worded by whether
 * permission auditing is switched on. Grouping looks up a display name for each grantee from the
 * user, org or role services.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.log.EaclRoleModuleOperationRegistory;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmAuditManager;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.role.PowersSeparation;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.OperAreaType;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eres.ResourceTree;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/eacl/authpm")
public class ActionAuthPm {

	@Autowired
	private ResourceTree tree;
	@Autowired
	private PmService pmService;
	@Autowired
	private UserOrgServiceFactory uoService;
	@Autowired
	private RoleService rService;
	@Autowired
	private PmAuditManager pmAudit;
	@Autowired
	private Cluster cluster;
	@Autowired
	private UserOrgServiceFactory userOrgService;
	@Autowired
	private RoleService roleService;
	@Autowired
	private LogService logService;
	@Autowired
	private PowersSeparation powers;
	
	/**
	 * Catches requests that carry no recognised action parameter and always rejects them with an
	 * error.
	 */
	@RequestMapping
	public void defaultPage(){
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionauthpm.noaction", "缺少action操作");
	}

	@RequestMapping(params="action=getOper")
	public List<ResourceOper> getOpers(HttpServletRequest req) {
		String rid = req.getParameter("rid");
		if(StrFunc.isNull(rid)){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionauthpm.ridnotexist", "资源id不能为空");
		}
		// The id must pass the XSS check and resolve to a resource with a module id and a name
		// before the operation list is read from the tree; an empty or malformed id stops with an
		// error.
		SecurityFunc.checkXSSParam(rid);
		//先取出resourceId，再get ResourceOper
		ResourceId res = ResourceUtil.getNotInitResource(rid);
		if(res==null||StrFunc.isNull(res.getModuleId())||res.getName()==null){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionauthpm.ridnotright", "资源id不合法:{0}", new Object[]{rid});
		}
		return tree.getResOpers(rid);
	}
	
	@RequestMapping(params="action=getPmByRes")
	public Map<PmHost, Collection<Permission>> listPm(@RequestParam String rid,HttpServletRequest req){
		// A missing or non-numeric authType falls back to 0, which is passed unchanged to the
		// permission service.
		int authType=StrFunc.parseInt(req.getParameter("authType"),0);
		if(StrFunc.isNull(rid)){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionauthpm.ridnotexist","资源id不能为空");
		}
		// The cleaned id returned by the XSS and SQL check replaces the raw parameter before the
		// lookup.
		rid=SecurityFunc.checkXSSAndSQLParam(rid);
		Collection<Permission> pms=pmService.listPms(rid,authType);
		return filterPm(pms);
	}
	
	@RequestMapping(params="action=savePmByRes")
	public void savPm(@RequestParam String rid,HttpServletRequest req){
		// The start time is taken first, so the logged duration covers parsing, description
		// building, waiting for the lock and the save itself.
		long curtime=System.currentTimeMillis();
		Login login=WebUtils.getLogin();
		ResourceId resourceId=ResourceUtil.getResource(rid,true);
		String delPms=SecurityFunc.checkXSSParam(req,"delPms");
		SecurityFunc.checkXSSParam(delPms);
		List<Permission> delPmset=new ArrayList<Permission>();
		if(!StrFunc.isNull(delPms)){
			delPmset= JsonUtils.readArray(delPms,Permission.class);
		}
		List<Permission> pmset=new ArrayList<Permission>();
		String pms=SecurityFunc.checkXSSParam(req,"pms");
		if(!StrFunc.isNull(pms)){
			pmset=JsonUtils.readArray(pms,Permission.class);
		}
		// A permission listed both for deletion and for addition cancels out, matched by
		// Permission equality: with delPms [A,B] and pms [B,C], B is dropped from both, leaving
		// delete [A] and add [C].
		List<Permission> samePm=new ArrayList<Permission>();
		for(Permission permission:delPmset){
			boolean contains=pmset.contains(permission);
			if(contains){
				samePm.add(permission);
			}
		}
		for(Permission permission:samePm){
			delPmset.remove(permission);
			pmset.remove(permission);
		}
		// Nothing is locked, saved or logged when both arrays were empty or every entry cancelled
		// out.
		if(delPmset.size()==0&&pmset.size()==0){
			return;
		}
		// Descriptions are built before the lock is taken, so a permission whose grantee type is
		// not user, org or sub-org throws here and nothing is saved.
		Collection<String> addPmsDesc=pms2Desc(pmset);
		Collection<String> removePmsDesc=pms2Desc(delPmset);
		ResLockManager resLockManager = cluster.getResLockManager();
		// All saves share one lock name, so saves across the cluster run one at a time; the same
		// login id is passed to unlock in the finally block.
		resLockManager.lock("EACL$16$userorg", I18N.getString("com.mellavex.eacl.action.actionauditpm.savepmbyreslock","保存权限资源操作上锁"), login.getId());
		try{
			pmAudit.savePm(rid,pmset,delPmset);
			loginfo(req, curtime,resourceId,addPmsDesc,removePmsDesc);
		}catch(Exception e){
			logerr(req, curtime,resourceId,e);
			ExceptionHandler.rethrowRuntimeException(e);
		}finally{
			resLockManager.unlock("EACL$16$userorg", login.getId());
		}
		
	}

	/**
	 * 将同一个授权者的权限放到一遍
	 * @param pms
	 * @return
	 */
	private Map<PmHost, Collection<Permission>> filterPm(Collection<Permission> pms) {
		// Grantees are grouped by PmHost equality, and the display name is fetched only when a
		// host is first seen; later permissions of the same grantee join that existing entry.
		Map<PmHost, Collection<Permission>> map = new HashMap<PmHost, Collection<Permission>>();
		for (Permission pm : pms) {
			String authid = pm.getAuthid();
			int authType = pm.getAuthType();
			PmHost host = PmHost.createPmHost(authid, authType);
			Collection<Permission> sets = map.get(host);
			if (sets == null) {
				host.setAuthname(getAuthNameById(host));
				sets = new ArrayList<Permission>();
				map.put(host, sets);
			}
			sets.add(pm);
		}
		return map;
	}

	/**
	 * 根据pmhost的id和authtype，取授权者名称
	 * @param host
	 * @return
	 */
	private String getAuthNameById(PmHost host) {
		// User grantees and org or sub-org grantees resolve to their caption, and any other type
		// is looked up as a role; a grantee that no longer exists gets a null name rather than an
		// error.
		if(host.getAuthType()==AuthType.USER.getType()){
			User user = uoService.getUserService().query(host.getAuthid(),false);
			return user==null?null:user.getCaption();
		}
		else if(host.getAuthType()==AuthType.ORG.getType()||host.getAuthType()==AuthType.SUBORG.getType()){
			Org org =  uoService.getOrgService().query(null,host.getAuthid(),false);
			return org==null?null:org.getCaption();
		}
		else{
			Role role = rService.find(host.getAuthid());
			return role==null?null:role.getName();
		}
	}
	
	private Collection<String> pms2Desc(List<Permission> pms) {
		Collection<String> pmsDesc=new ArrayList<String>();
		for(Permission pm:pms){
			String desc=pm2Desc(pm);
			pmsDesc.add(desc);
		}
		return pmsDesc;
	}
	
	/**
	 * Builds one log line from a grantee prefix, the operation caption, the bracketed resource
	 * caption and an area suffix; user, org and sub-org are the only grantee types accepted, and
	 * any other type throws.
	 */
	private String pm2Desc(Permission pm) {
		String authid = pm.getAuthid();
		int authtype = pm.getAuthType();
		String hostDesc="";
		if(authtype==AuthType.USER.getType()){
			hostDesc=I18N.getString("com.mellavex.eacl.action.actionauthpm.modiuserpermission", "修改用户【{0}】权限：",I18N.getDefaultLocale(),new Object[]{authid});
		}else if(authtype==AuthType.ORG.getType()){
			hostDesc=I18N.getString("com.mellavex.eacl.action.actionauthpm.modiorgpermission", "修改机构【{0}】权限：",I18N.getDefaultLocale(),new Object[]{authid});
		}else if(authtype==AuthType.SUBORG.getType()){
			hostDesc=I18N.getString("com.mellavex.eacl.action.actionauthpm.modiorglowerpermission", "修改机构【{0}】所有下级：",I18N.getDefaultLocale(),new Object[]{authid});
		}else{
			throw new RuntimeException4I18N("com.mellavex.eacl.action.actionauthpm.illegaltype", "不合法的授权者类型【{0}】", new Object[]{authtype});
		}
		// When the tree returns an operation list, the edit operation is matched before that list
		// is scanned, and if several entries match, the last one wins; a null list or no match
		// leaves the operation part empty.
		List<ResourceOper> opers = SpringContextHolder.getBean(ResourceTree.class).getResOpers(pm.getResourceid());
		String operdesc="";
		if(opers!=null){
			if(StrFunc.compareStr(ResourceOper.EDIT.getOperId(), pm.getOperation())){
				operdesc = ResourceOper.EDIT.getCaption(true);
			} else {
				for (ResourceOper oper:opers) {
					if(StrFunc.compareStr(oper.getOperId(), pm.getOperation())){
						operdesc=oper.getCaption(true);
					}
				}
			}
		}
		// Falls back to the raw resource id when the permission has no caption.
		String caption=StrFunc.null2default(pm.getRescaption(true),pm.getResourceid());
		String areadesc="";
		// Any area other than children or self-and-children adds no suffix.
		if (pm.getOperarea()==OperAreaType.AREA_CHILDREN.getType()) {
			areadesc=I18N.getString("com.mellavex.eacl.action.actionauthpm.alllower", "的所有下级",I18N.getDefaultLocale(),null);
		} else if (pm.getOperarea()==OperAreaType.AREA_ALL.getType()) {
			areadesc=I18N.getString("com.mellavex.eacl.action.actionauthpm.selfandlower", "的自身及所有下级",I18N.getDefaultLocale(),null);
		}
		String pmDesc=operdesc+"【"+caption+"】"+areadesc;
		return hostDesc+pmDesc;
	}
	
	private void loginfo(HttpServletRequest req, long curtime,ResourceId resourceId,Collection<String> addPmsDesc,Collection<String> removePmsDesc) {
		String rescaption=resourceId.getCaption(I18N.getDefaultLocale());
		String resid=resourceId.getId();
		long end = System.currentTimeMillis();
		long finishtime=end-curtime;
		String caption="";
		String detail="";
		// With auditing on, the save only submitted a request, so the log says submitted for
		// review instead of saved; both texts embed the JSON arrays of added and removed
		// descriptions and the elapsed milliseconds.
		if (powers.isOpenPmAudit()) {
			caption=I18N.getString("com.mellavex.eacl.action.actionauthpm.submitauditpermissioncaption", "提交审核角色【{0}({1})】授权申请成功。",I18N.getDefaultLocale(),new Object[]{rescaption,resid});
			detail=I18N.getString("com.mellavex.eacl.action.actionauthpm.submitauditpermissiondetail", "提交审核角色【{0}({1})】授权申请成功，申请详细内容如下：\r\n新增权限如下:{2};\r\n删除权限如下:{3}。\r\n花费时间为：{4}毫秒。",I18N.getDefaultLocale(),new Object[]{rescaption,resid,JsonUtils.toJSONString(addPmsDesc),JsonUtils.toJSONString(removePmsDesc),finishtime});
		} else {
			caption=I18N.getString("com.mellavex.eacl.action.actionauthpm.submitsavepermissioncaption", "保存角色【{0}({1})】授权成功。",I18N.getDefaultLocale(),new Object[]{rescaption,resid});
			detail=I18N.getString("com.mellavex.eacl.action.actionauthpm.submitsavepermissiondetail", "保存角色【{0}({1})】授权成功，授权详细内容如下：\r\n新增权限如下:{2};\r\n删除权限如下:{3}。\r\n花费时间为：{4}毫秒。",I18N.getDefaultLocale(),new Object[]{rescaption,resid,JsonUtils.toJSONString(addPmsDesc),JsonUtils.toJSONString(removePmsDesc),finishtime});
		}
		// Written as an info entry under the role authorization operation, spanning from the
		// request start to now.
		logService.create().rid(resid).rname(rescaption).start(curtime).desc(caption)
		.op(EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_ROLEAUTH)
		.detail(detail).info().end(end).add();
	}
	
	private void logerr(HttpServletRequest req, long curtime,ResourceId resourceId,Exception e) {
		String rescaption=resourceId.getCaption(I18N.getDefaultLocale());
		String resid=resourceId.getId();
		String desc="";
		String detail="";
		// With auditing on, the failure text goes into the description, otherwise into the detail;
		// the exception is attached to the entry in both cases.
		if (powers.isOpenPmAudit()) {
			desc=I18N.getString("com.mellavex.eacl.action.actionauthpm.submitauditpermissioncaptionfail", "提交审核角色【{0}({1})】授权申请失败。",I18N.getDefaultLocale(),new Object[]{rescaption,resid});
		} else {
			detail=I18N.getString("com.mellavex.eacl.action.actionauthpm.savepermissioncaptionfail", "保存角色【{0}({1})】授权失败。失败内容如下：",I18N.getDefaultLocale(),new Object[]{rescaption,resid});
		}
		logService.create().error().desc(desc)
		.detail(detail).start(curtime).end(System.currentTimeMillis())
		.op(EaclRoleModuleOperationRegistory.EaclRoleLogOperation.OP_ROLEAUTH)
		.rid(resid).rname(rescaption).exception(e).add();
	}
}
