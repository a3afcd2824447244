/*
 * Stores and queries access permissions through PmRepository, and expands a principal into the set
 * of hosts whose permissions apply to it: the host itself, the user's orgs and their ancestor
 * orgs, granted roles and child roles. That expansion runs getPmHostByUser, then getPmHostByOrg,
 * then getPmHostByRole, then listChildRole, and each step adds to one shared mutable set. Read
 * results are cached in the Spring cache "eacl_pmservice". Every write method evicts all of its
 * entries and also clears the repository cache. Role lookups go through a RoleService fetched
 * lazily, and permission rows can be exported to a UTF-8 CSV file.
 */
package com.mellavex.eacl.permission.impl;

import com.mellavex.eacl.PmService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.permission.repository.PmRepository;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleAuthRelationEntity;
import com.mellavex.eacl.role.RoleConfig;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.eacl.role.repository.RoleAuthRelationRepository;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecore.annotation.ApplicationService;
import com.mellavex.ecore.repository.PropertySetter;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.helper.EntityAdvFunc;
import com.mellavex.jdbc.orm.helper.ExportDataHelper;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.UNID;
import com.mellavex.util.exp.Expression;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

/**
 * Every cache annotation below uses this cache name, and getPmHostByRole also clears this same
 * cache directly.
 */
@CacheConfig(cacheNames = "eacl_pmservice")
@ApplicationService
public class PmServiceImpl implements PmService
{
	
	@Autowired
	private UserOrgServiceFactory orgServiceFactory;
	
	@Autowired
	private PmRepository pmRep;
	
	@Autowired
	private RoleConfig roleConfig;
	
	@Autowired
	private EntityInfoManager entityInfoManager;
	
	@Autowired
	private CacheManager cacheManager;
	
	
	/**
	 * Not injected; getRoleService fills it on first use from the Spring context.
	 */
	private RoleService roleService;
	
	/**
	 * Opens a new Session on each call, so the caller owns it and must close it, as doExport does
	 * in a finally block.
	 */
	private Session getSession()
	{
		return entityInfoManager.getSessionFactory().openSession();
	}
	
	@Override
	@CacheEvict(allEntries=true)
	public void savePm(PmHost pmhost, Collection<Permission> pmset)
	{
		pmRep.savePm(pmhost, pmset);
		// The annotation clears the Spring cache, while removeCache also runs pmRep.cleanCache so
		// the repository's own cache is cleared too.
		removeCache();
	}

	@Override
	@Cacheable(key = "'0_' + #userid +'_pmhost'")
	public Collection<PmHost> listPmHosts(String userid)
	{
		// Wraps the user id as a USER host and returns the full expanded host set.
		return listHosts(PmHost.createPmHost(userid, AuthType.USER.getType()));
	}

	@Override
	@Cacheable(key = "#userid+'_containsadminrole'")
	public boolean containsAdminRole(String userid)
	{
		Collection<PmHost> hosts = listPmHosts(userid);
		for (PmHost host : hosts)
		{
			// The host set includes roles reached through orgs and through ALLUSER's child roles,
			// so an ADMIN role obtained indirectly also returns true.
			if (host.getAuthType() == AuthType.ROLE.getType()
					&& host.getAuthid().equals("ADMIN"))
			{ // 如果主体中有管理员角色直接返回true
				return true;
			}
		}
		return false;
	}

	@Override
	@Cacheable(key = "#userid+'_pmcollection'")
	public PmCollection getPmSet(String userid) 
	{
		Collection<PmHost> hosts = listPmHosts(userid);
		Collection<Permission> pms = pmRep.listPm(hosts);
		return new PmCollection(pms);
	}

	@Override
	@Cacheable(key = "#userid+'_ownpm'")
	public PmCollection getOwnPmSet(String userid)
	{
		Collection<PmHost> hosts = listPmHosts(userid);
		
		// Keeps every non-role host, and keeps a role host only if the role exists and has
		// useownerpm set. For example, hosts {USER u1, ROLE r1 without useownerpm, ORG o1} become
		// {u1, o1}.
		Collection<PmHost> newHosts = new ArrayList<>();
		for (PmHost host : hosts) 
		{
			if (host.getAuthType() == AuthType.ROLE.getType()) 
			{
				Role role = getRoleService().find(host.getAuthid());
				if ((role != null) && role.isUseownerpm()) 
				{
					newHosts.add(host);
				}
			} 
			else 
			{
				newHosts.add(host);
			}
		}
		return new PmCollection(pmRep.listPm(newHosts));
	}

	@Override
	public PmCollection getOwnPmSet(Collection<PmHost> hosts)
	{
		// Uses the hosts exactly as given, with no expansion and no caching.
		return new PmCollection(pmRep.listPm(hosts));
	}
	
	@Override
	@CacheEvict(allEntries=true)
	public void savePm(String resid, Collection<Permission> pmset, Collection<String> pmids)
	{
		// The listed ids are deleted before the new set is saved, and a null pmids skips the
		// deletion.
		if (null != pmids) 
		{
			pmRep.deleteBatch(pmids);
		}
		pmRep.savePm(resid, pmset);
		removeCache();
	}

	@Override
	@Cacheable(key = "#host.authType + '_' + #host.authid +'_pmset'")
	public Collection<Permission> getPmSet(PmHost host) 
	{
		// A USER host is expanded through its orgs and roles. Any other host skips the user step
		// and starts from org ancestors.
		Set<PmHost> hosts = getPmHostByUser(host);
		return pmRep.listPm(hosts);
	}

	@Override
	@Cacheable(key = "#resid +'_residpms'")
	public Collection<Permission> listPms(String resid) 
	{
		return pmRep.listPm(resid, false);
	}

	@Override
	@Cacheable(key = "#authType + '_' + #resid +'_residtypepms'")
	public Collection<Permission> listPms(String resid, int authType)
	{
		// When role relations are enabled and resid starts with the role module prefix,
		// permissions are built from relation rows instead of being read from pmRep. For example,
		// a resid made of the prefix followed by "r1" gives roleid "r1".
		String roleMoudleType = EaclResourceConst.RES_TYPE_ROLE.getMoudleType();
		if(roleConfig.isEnableRelation() && StrFunc.startsWith(resid, roleMoudleType)) {
			Collection<Permission> rolePmList = new ArrayList<>();
			String roleid = resid.substring(roleMoudleType.length());
			// ownerid is never reassigned, so every permission built here gets "admin" as its last
			// constructor argument.
			String ownerid = null;
			RoleAuthRelationRepository roleAuthRelation = getRoleService().getRoleAuthRelationRepository();
			//根据角色id和权限拥有者类型获取权限拥有者id和操作id
			Collection<RoleAuthRelationEntity> list = roleAuthRelation
					.findAll(null,new Expression("roleid = ? and authtype = ?"),roleid,authType).list();
			for (RoleAuthRelationEntity entity :list) {//根据以上条件查询到的所有组装结果执行后续操作
				String roleAuthid = entity.getAuthid();
				int roleAuthType = entity.getAuthtype();
				String opers = entity.getOpers();
				if (StrFunc.isNull(opers) || roleAuthType == -1) {//如果操作为空或权限拥有者类型为-1的直接不再展开
					continue;
				}
				// Each comma-separated operation becomes its own Permission with a fresh random
				// id. For example, opers "read,owner" yields two permissions: one with operarea 0
				// for read and one with operarea 2 for owner.
				String[] operArr = opers.split(",");
				for (String oper : operArr) {
					Permission pm = new Permission(UNID.randomID(), roleMoudleType+roleAuthid, oper, roleAuthid, roleAuthType, ownerid != null?ownerid:"admin");
					pm.setModuleType("EACL");
					pm.setResourceType(EaclResourceConst.RES_TYPE_ROLE.getType());
					if(StrFunc.compareStr(oper, "owner")) {
						pm.setOperarea(2);
					}else {
						pm.setOperarea(0);
					}
						rolePmList.add(pm);
				}
			}
			return  rolePmList;
		}else {
		
			return pmRep.listPm(resid, authType, false);
		}
	}

	/**
	 * The set starts with the host itself, and the user branch then adds the user's primary org
	 * and every org key returned by getOrgs.
	 */
	private Set<PmHost> getPmHostByUser(PmHost host) 
	{
		Set<PmHost> hosts = new HashSet<>();
		hosts.add(host);
		if (AuthType.USER.isType(host.getAuthType())) 
		{
			String userid = host.getAuthid();
			User user = orgServiceFactory.getUserService().query(userid
					, false);
			// Returns only the host itself when the user cannot be found, and callers pass this
			// result on to pmRep.listPm.
			if(user== null) return hosts;

			hosts.add(PmHost.createPmHost(user.getOrgid()
					, AuthType.ORG.getType()));
			Map<String, String> orgs = orgServiceFactory.getUserService().getOrgs(userid, false);
			if (orgs != null)
			{
				for (String org : orgs.keySet()) 
				{
					hosts.add(PmHost.createPmHost(org, AuthType.ORG.getType()));
				}
			}
			// getPmHostByOrg returns the same set instance it receives after adding to it, so this
			// reassignment keeps the same set.
			hosts = getPmHostByOrg(hosts);
			// ALLUSER and its child roles are added after role expansion has run, so only
			// ALLUSER's children from getRoleChildren are added for it, not roles found through
			// findRolesByAuths.
			hosts.add(PmHost.createPmHost("ALLUSER", AuthType.ROLE.getType()));
			listChildRole("ALLUSER", hosts);
			return hosts;
		}
		return getPmHostByOrg(hosts);
	}
	
	/**
	 * Collects the ancestor ids of every ORG and SUBORG host into a separate set before adding
	 * them. Adding them to hosts while looping over it would throw
	 * ConcurrentModificationException. Ancestors are added with type SUBORG.
	 */
	private Set<PmHost> getPmHostByOrg(Set<PmHost> hosts)
	{
		Set<String> uporgs = new HashSet<>();
		for (PmHost host : hosts) 
		{
			int type = host.getAuthType();
			if (AuthType.ORG.isType(type) || AuthType.SUBORG.isType(type)) 
			{
				uporgs.addAll(OrgUtil.getUpids(host.getAuthid()));
			}
		}
		for (String uporg : uporgs) 
		{
			hosts.add(PmHost.createPmHost(uporg, AuthType.SUBORG.getType()));
		}
		return getPmHostByRole(hosts);
	}

	private Set<PmHost> getPmHostByRole(Set<PmHost> hosts) {
		// A lone ROLE host only gets its child roles, and the relation and permission lookups are
		// skipped. For example, getPmSet(ROLE r1) returns r1 plus its allowed children.
		if (hosts != null && hosts.size() == 1 && AuthType.ROLE.isType(hosts.iterator().next().getAuthType())) {
			listChildRole(hosts.iterator().next().getAuthid(), hosts);
			return hosts;
		}
		List<Permission> roleResids = null;
		if(roleConfig.isEnableRelation()) {
			// In relation mode the returned role hosts are added directly, and then the entire
			// eacl_pmservice cache is cleared, including other users' entries, each time this
			// branch runs.
			RoleAuthRelationRepository roleAuthRelation = getRoleService().getRoleAuthRelationRepository();
			List<PmHost> roles = roleAuthRelation.findRolesByAuths(hosts);
			hosts.addAll(roles);
			Cache cache = cacheManager.getCache("eacl_pmservice");
			cache.clear();
		}else {
			// Role grants come back as Permission rows whose resource id names the role. Deny rows
			// are skipped, and a role is added with its children only if it exists and is not
			// forbidden.
			roleResids = pmRep.findRolesByAuths(hosts);
			if (roleResids != null && !roleResids.isEmpty()) {
				for (Permission pm : roleResids) {
					if (pm.isDeny()) {
						continue;
					}
					String roleId = ResourceUtil.getStrResId(pm.getResourceid()).getName();
					Role role = getRoleService().find(roleId);
					if (!canAddRole(role)) {
						continue;
					}
					hosts.add(PmHost.createPmHost(roleId, AuthType.ROLE.getType()));
					listChildRole(roleId, hosts);
				}
			}
		}

		return hosts;
	}

	/**
	 * Excludes a role that does not exist (null) or is forbidden.
	 */
	private boolean canAddRole(Role role) {
		return role != null && !role.isForbidden();
	}

	/**
	 * Adds each allowed child role as a ROLE host to the same set and returns that set.
	 */
	private Set<PmHost> listChildRole(String roleId, Set<PmHost> hosts)
	{
		Collection<Role> roleChilds = getRoleService().getRoleChildren(roleId, true);
		if (roleChilds != null) 
		{
			for (Role role : roleChilds) 
			{
				if (!canAddRole(role)) 
				{
					continue;
				}
				hosts.add(PmHost.createPmHost(role.getId(), AuthType.ROLE.getType()));
			}
		}
		return hosts;
	}

	@Override
	public File exportPm(List<String> roleids, File dir) throws Exception 
	{
		 Expression exp=null;
		 Object []params=null;
		 // With role ids given, the filter matches rows by authid or by the role's resource id.
		 // The first size slots of params hold the authids and the next size slots hold the
		 // resource ids, which matches the order of the placeholders. For example, [a,b] gives
		 // "(authType = 1 and ((authid = ?) or (authid = ?))) or (match='0' and ((resourceid = ?)
		 // or (resourceid = ?)))" with params [a, b, resid(a), resid(b)].
		 if(roleids!=null && !roleids.isEmpty())
		 {
			int size=roleids.size();
			params=new Object[size*2];
			StringBuilder st=new StringBuilder();
			StringBuilder res=new StringBuilder();
			for(int i=0;i<size;i++)
			{
				if(i>0)
				{
					st.append(" or ");
					res.append(" or ");
				}
				st.append("(authid = ?)");
				res.append("(resourceid = ?)");
				params[i]=roleids.get(i);
				params[i+size]=ResourceUtil.createResource(
						EaclResourceConst.RES_TYPE_ROLE.getMoudleId()
					  , EaclResourceConst.RES_TYPE_ROLE.getType(), roleids.get(i)).getId();
			}
			exp=new Expression("(authType = 1  and ("+st.toString()+")) or (match='0' and ("+res.toString()+"))");
		 }
		 else //没有选角色导出 规则和权限
		 {
			exp=new Expression("(authType = 1) or (match='0' and resourceid like 'EACL$4$%')");
		 }
		// A null dir is replaced by a newly created temp directory. The file name is always
		// permission.txt, and FileOutputStream truncates any existing file with that name.
		if (dir == null) 
		{
			dir = FileFunc.createTempFileObj(null, "rolerelation", true, true);
		}
		File file =new File(dir.getAbsolutePath() +File.separator +"permission.txt");;
		
		doExport(file, exp, params);
		return file;

	}
	
	private void doExport(File file, Expression exp, Object[] params) throws IOException
	{
		// Without an expression the helper gets no filter or params.
		ExportDataHelper helper = new ExportDataHelper();
		if (exp != null) {
			helper.setExp(exp);
			helper.setParams(params);
		}

		// The nested finally blocks close the session, the writer and the stream in reverse order
		// of opening. Closing the writer flushes its buffered UTF-8 output, and out.close still
		// runs if creating the writer throws.
		FileOutputStream out = new FileOutputStream(file);
		try {
			Writer writer = new OutputStreamWriter(out, "UTF-8");
			try {
				Session session = getSession();
				try {
					EntityAdvFunc.exportDataToCSV(session, pmRep.getEntityInfo(), writer, helper);
				} finally {
					session.close();
				}
			} finally {
				writer.close();
			}
		} finally {
			out.close();
		}
	}

	public EntityInfo<Permission> getEntityInfo()
	{
		return pmRep.getEntityInfo();
	}

	@Override
	@Cacheable(key = "#host.authType + '_' + #host.authid +'_pmhost'")
	public Collection<PmHost> listHosts(PmHost host) 
	{
		// Cached by host type and id, which is separate from the per-user key used by listPmHosts.
		return getPmHostByUser(host);
	}

	@Override
	@CacheEvict(allEntries=true)
	public void deletePmByResouceId(PmHost pmHost, String resouceId) throws Exception
	{
		// A null pmHost deletes the resource's permissions for every host, while a given host
		// limits the deletion to that host's rows.
		if(pmHost == null)
		{
			pmRep.removeAll(new Expression("resourceid=?"), resouceId);
		}
		else
		{
			pmRep.removeAll(new Expression("authid = ? and authType = ? and resourceid=?"), pmHost.getAuthid() , pmHost.getAuthType(), resouceId);
		}
		removeCache();
		
	}

	@Override
	@CacheEvict(allEntries=true)
	public void updatePm(String srcResId, String destResId, boolean updateStartRes)
	{
		// With updateStartRes set, every resourceid whose first srcResId.length() characters equal
		// srcResId is rewritten as destResId followed by mid(resourceid, srcResId.length()).
		// srcResId is bound as a parameter, but destResId is inlined as a quoted literal. Without
		// the flag, only exact matches are renamed.
		if(updateStartRes) 
		{
			pmRep.update(PropertySetter.create().add("resourceid", 
					new Expression("'" + quoteLiteral(destResId) + "' + mid(resourceid," + srcResId.length() + ")")),
					new Expression(" left(resourceid," + srcResId.length() + ") = ? "), srcResId);
		}
		else
		{
			pmRep.update(PropertySetter.create().add("resourceid", destResId),
					new Expression(" resourceid = ? "), srcResId);
		}
		removeCache();
	}

	/**
	 * Doubles each single quote so the value stays a single SQL string literal, for example a'b
	 * becomes a''b. null is returned unchanged.
	 */
	private static String quoteLiteral(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	@CacheEvict(allEntries=true)
	public void updatePm(PropertySetter pairs, Expression conditionExp, Object... conditionParams)
	{
		pmRep.update(pairs, conditionExp, conditionParams);
		removeCache();
	}

	@Override
	@CacheEvict(allEntries=true)
	public void addPm(PmHost pmHost, Collection<Permission> pmCollection) throws Exception
	{
		pmRep.insertBatch(pmHost, pmCollection);
		removeCache();
	}

	@Override
	@CacheEvict(allEntries=true)
	public void addCoverPms(Collection<Permission> pms) 
	{
		// Matching rows are removed first so that re-adding the same permissions replaces them
		// instead of duplicating them.
		removeCoverPms(pms);
		pmRep.insertBatch(null, pms);
	}

	@Override
	@CacheEvict(allEntries=true)
	public void removeCoverPms(Collection<Permission> pms)
	{
		StringBuilder builder = new StringBuilder();
		// Each permission fills five consecutive parameter slots in placeholder order: resourceid,
		// authid, authType, operation, operarea. i moves forward by 5 and x counts permissions to
		// place the " or " separators. For example, two permissions give two OR-joined groups and
		// 10 params.
		Object[] param = new Object[pms.size() * 5];
		int i = 0;
		int x = 0;
		Iterator<Permission> iterator = pms.iterator();
		while(iterator.hasNext())
		{
			Permission pm = iterator.next();
			if(x > 0) {
				builder.append(" or ");
			}
			String resourceid = pm.getResourceid();
			String authid = pm.getAuthid();
			int authType = pm.getAuthType();
			String operation = pm.getOperation();
			int operarea = pm.getOperarea();
			builder.append("(resourceid = ? and authid = ? and authType = ? and operation = ? and operarea = ?)");
			param[i]=resourceid;
			param[i+1]=authid;
			param[i+2]=authType;
			param[i+3]=operation;
			param[i+4]=operarea;
			i = i+5;
			x ++;
		}
		pmRep.removeAll(new Expression(builder.toString()), param);
	}

	@Override
	@CacheEvict(allEntries=true)
	public void removeCache() 
	{
		pmRep.cleanCache();
	}

	/**
	 * synchronized so that concurrent first calls do not race on the lazy lookup, and after the
	 * first lookup the same bean is reused.
	 */
	private synchronized RoleService getRoleService()
	{
		if (roleService == null) 
		{
			roleService = SpringContextHolder.getBean(RoleService.class);
		}
		return roleService;
	}
}
