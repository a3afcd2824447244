/*
 * Default RoleService implementation, registered as "roleServiceImpl", with every public method
 * run inside a transaction. Roles are stored in RoleRepository and edges in
 * RoleRelationRepository, while hierarchy reads go through the shared RoleRelationCache. Each
 * method that changes roles or relations writes through the repositories and then calls
 * cleanCache, so the next read rebuilds the cache from the database. New roles hang under the "--"
 * root marker. Removing a role also clears its permission data through a lazily fetched PmService.
 */
package com.mellavex.eacl.role.impl;

import com.mellavex.eacl.PmService;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.eacl.role.AbstractRoleService;
import com.mellavex.eacl.role.PowersSeparation;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleMatchUtil;
import com.mellavex.eacl.role.RoleRelation;
import com.mellavex.eacl.role.RoleRelationCache;
import com.mellavex.eacl.role.RoleRelationCacheManager;
import com.mellavex.eacl.role.RoleServiceListenerContainer;
import com.mellavex.eacl.role.repository.RoleAuthRelationRepository;
import com.mellavex.eacl.role.repository.RoleRelationRepository;
import com.mellavex.eacl.role.repository.RoleRepository;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.server.WebService;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.helper.EntityAdvFunc;
import com.mellavex.jdbc.orm.helper.ExportDataHelper;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.UNID;
import com.mellavex.util.exp.Expression;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("roleServiceImpl")
@Transactional
public class RoleServiceImpl extends AbstractRoleService {

	@Autowired
	private RoleRepository roleRepository;
	@Autowired
	private RoleRelationRepository relationrep;
	@Autowired
	private WebService webService;
	@Autowired
	private PowersSeparation power;
	@Autowired
	private RoleServiceListenerContainer roleListenerContainer;
	@Autowired
	private RoleRelationCacheManager roleRelationCacheManager;
	/**
	 * Left null until getPmService fetches it from the Spring context.
	 */
	private PmService pmService;

	/**
	 * <p>
	 * Title: init
	 * </p>
	 * <p>
	 * Description: 给配置的系统角色增加关系
	 * </p>
	 */
	@PostConstruct
	public void init() {
		// Runs once after injection, calling addSysRoleRelation for the id of each role that
		// PowersSeparation reports.
		Set<Role> roles = power.getRoles();
		for(Role role : roles){
			relationrep.addSysRoleRelation(role.getId());
		}
	}

	@Override
	public Role find(String id) {
		// A PowersSeparation role takes precedence over a repository row with the same id.
		Set<Role> roles = power.getRoles();
		for(Role role : roles){
			if(StrFunc.compareStr(id, role.getId())){
				return role;
			}
		}
		return roleRepository.find(id);
	}

	@Override
	public Role add(Role role) {
		// A blank id is replaced by a random one. A supplied id must not already exist in the
		// repository and must be at most 32 characters, checked in that order. The name must be
		// non-null and at most 32 characters.
		if (StrFunc.isNull(role.getId())) {
			role.setId(UNID.randomID());
		}else{
			if(checkRoleidExist(role.getId())){
				throw new RuntimeException4I18N("com.mellavex.eacl.role.roleservice.rolenumalreadyexit","已存在相同的角色编号，请修改角色编号");
			}
			if(role.getId().length() > 32){
				throw new RuntimeException4I18N("com.mellavex.eacl.role.roleservice.rolenumcantmorethan32bit","角色编号不能超过32位");
			}
		}
		if(role.getName().length() > 32){
			throw new RuntimeException4I18N("com.mellavex.eacl.role.roleservice.rolenamecantmorethan32bit","角色名称不能超过32位");
		}
		if(StrFunc.isNull(role.getOwnerid())){
			role.setOwnerid(webService.getLoginId());
		}
		roleListenerContainer.beforeAdd(role);

		Role addrole = roleRepository.add(role);
		// Every new role starts as a child of "--". removeRelation relies on this when it reads
		// getChilds("--") as the set of top-level roles.
		relationrep.add(new RoleRelation("--", role.getId()));
		// 处理自适应角色
		RoleMatchUtil.dealMatchRole(addrole, webService.getLoginId());

		roleListenerContainer.afterAdd(role);
		// The relation cache is evicted so the new "--" edge is visible on the next read.
		roleRelationCacheManager.cleanCache();
		return addrole;
	}

	/**
	 * <p>
	 * Title: remove
	 * </p>
	 * <p>
	 * Description: 删除角色及其角色关系，并同步删除相关授权信息
	 * </p>
	 *
	 * @param id
	 * @return 返回是否删除成功
	 */
	@Override
	public boolean remove(String id) {
		// The role is fetched first so the listeners receive it. Direct children are then
		// detached, the rows where this role is the child are deleted, and only after that do
		// beforeDelete, the row delete, the permission cleanup and afterDelete run. Each
		// removeRelation call evicts the cache, so the next cache read rebuilds it.
		Role findRole = this.find( id );
		// 删除角色的子角色
		Collection<Role> roles = this.getRoleChildren( id, false );
		for(Role role : roles){
			this.removeRelation( id, role.getId() );
		}
		// 删除角色的关系
		relationrep.removeAll(new Expression("roleId=?"), new Object[] { id });
		roleListenerContainer.beforeDelete(findRole);
		boolean remove = roleRepository.remove(id);
		//删除角色时，同步删除角色的所有的授权信息
		PmService pmService = getPmService();
		// Saving a null permission for the role host clears what was granted to the role. The next
		// call then removes permission entries that target the role as a resource.
		pmService.savePm(PmHost.createPmHost(id, AuthType.ROLE.getType()), null);
		try {
			pmService.deletePmByResouceId( null, ResourceUtil.createResource(EaclResourceConst.RES_TYPE_ROLE.getMoudleId(), 
					EaclResourceConst.RES_TYPE_ROLE.getType(), new Object[]{id}).getId());
		} catch (Exception e) {
			// Any exception from building the resource or deleting its permissions goes to
			// ExceptionHandler.rethrowRuntimeException.
			ExceptionHandler.rethrowRuntimeException(e);
		}
		roleListenerContainer.afterDelete(findRole);

		roleRelationCacheManager.cleanCache();
		return remove;
	}
	
	/**
	 * 根据角色编号判断角色是否存在
	 * @param roleid
	 * @return
	 */
	private boolean checkRoleidExist( String roleid ) {
		// Consults only roleRepository, not the PowersSeparation roles that find also returns.
		return roleRepository.find( roleid ) == null ? false : true;
	}

	@Override
	public RoleRelation addRoleRelation(RoleRelation relation) {
		// Checked against the cached graph before any write, so a self-parent or an edge whose
		// child is already an ancestor of the parent is rejected.
		if (roleRelationCacheManager.getRelationCache().checkCycle(relation.getParent(), relation.getRoleId())) {
			throw new RuntimeException4I18N("com.mellavex.eacl.role.roleservice.loopquote", "出现循环引用");
		}

		RoleRelation addRelation = addRelation(relation);
		roleRelationCacheManager.cleanCache();
		return addRelation;
	}

	private RoleRelation addRelation(RoleRelation relation) {
		RoleRelation addRoleRelation = relationrep.add(relation);
		return addRoleRelation;
	}

	@Override
	public void removeRelation(String parent, String roleid) {
		// Parents and top-level roles are read from the cache before the delete. parents therefore
		// still includes the edge being removed.
		RoleRelationCache cache = roleRelationCacheManager.getRelationCache();
		Collection<String> parents = cache.getParent(roleid);
		Collection<String> rootRoles = cache.getChilds("--");
		// 删除参数角色的关系
		relationrep.removeAll(new Expression("parent=? and roleId=?"), new Object[] {parent, roleid});
		// 删除了父角色的关系后，无父或者左上级角色只有1个，则需要增加从--到该角色的关系
		if((parents == null || parents.size() == 1) && !rootRoles.contains(roleid) && !StrFunc.compareStr(parent, "--")){
			relationrep.add(new RoleRelation("--", roleid));
		}
		roleRelationCacheManager.cleanCache();
	}

	@Override
	public Role getRoleParent(String roleid) {
		// Parents are held in a HashSet, so with several parents which one is returned depends on
		// iteration order. A top-level role yields "--", which is passed to find like any other
		// id.
		Collection<String> parent = roleRelationCacheManager.getRelationCache().getParent(roleid);
		if (parent != null) {
			Iterator iterator = parent.iterator();
			if (iterator.hasNext()) {
				String parentid = (String) iterator.next();
				return find( parentid );
			}
		}
		return null;
	}

	@Override
	public Collection<Role> getRoleChildren(String roleid, boolean rec) {
		Collection<String> childs;
		// Ids without a matching Role are dropped. Duplicates from getAllRoleChildren are kept,
		// and the list is then sorted with RoleComparator.
		if (rec) {
			childs = roleRelationCacheManager.getRelationCache().getAllRoleChildren(roleid);
		} else {
			childs = roleRelationCacheManager.getRelationCache().getChilds(roleid);
		}
		List<Role> roles = new ArrayList<>();
		if (StrFunc.isNotEmpty(childs)) {
			for (String child : childs) {
				Role role = find( child );
				if (role != null) {
					roles.add( role );
				}
			}
		}
		Collections.sort( roles, new RoleComparator() );
		return roles;
	}

	@Override
	public File[] exportRole(List<String> roleids, File dir) throws Exception {
		Expression roleExp = null;
		Expression relationExp = null;
		Object[] roleParams=null;
		Object[] relationParams=null;
		// A null or empty list leaves both expressions null, which exports every row. For ids [r1,
		// r2], the role filter is "((id = ?) or (id = ?))" with params [r1, r2]. The relation
		// filter is "((parent = ?) or (parent = ?)) and ((roleId = ?) or (roleId = ?))" with
		// params [r1, r2, r1, r2], so only edges whose two ends are both in the list are exported.
		if(roleids != null && !roleids.isEmpty()){
			roleParams=new Object[roleids.size()];
			relationParams=new Object[roleids.size() * 2];
			StringBuilder st = new StringBuilder();
			StringBuilder parent = new StringBuilder();StringBuilder child = new StringBuilder();
			for(int i=0; i<roleids.size(); i++){
				if(i > 0){
					st.append(" or ");
					parent.append(" or ");
					child.append(" or ");
				}
				st.append("(id = ?)");
				parent.append("(parent = ?)");
				child.append("(roleId = ?)");

				roleParams[i]=roleids.get(i);
				relationParams[i]=roleids.get(i);
				// The second half of relationParams holds the child values, matching the order of
				// the placeholders.
				relationParams[i + roleids.size()]=roleids.get(i);
			}
			roleExp = new Expression("(" + st.toString() + ")");
			relationExp = new Expression("(" + parent.toString() + ") and (" + child.toString() + ")");
		}

		File[] files = new File[2];
		// Without a dir, a location comes from FileFunc.createTempFileObj. The result always holds
		// role.txt at index 0 and rolerelation.txt at index 1.
		if(dir == null){
			dir = FileFunc.createTempFileObj(null, "rolerelation", true, true);
		}
		files[0] = new File(dir + File.separator + "role.txt");
		doExport(files[0], roleExp, roleRepository.getEntityInfo(), roleParams);
		files[1] = new File(dir + File.separator + "rolerelation.txt");
		doExport(files[1], relationExp, relationrep.getEntityInfo(), relationParams);
		return files;
	}

	@Override
	public void save(Role role) {
		// An existing role with this id must be found, because its match expression is read.
		// Matching is redone only when that expression changed.
		Role oldRole = this.find(role.getId());
        boolean match = !StrFunc.compareStr(role.getMatchExp(), oldRole.getMatchExp());
		roleListenerContainer.beforeModify(role);
		roleRepository.save(role);
		// 判断自适应角色是否变化
		if (match) {
			// 处理自适应角色
			RoleMatchUtil.dealMatchRole(role, webService.getLoginId());
		}

		roleListenerContainer.afterModify(role);
		roleRelationCacheManager.cleanCache();
	}

	/**
	 * Writes the entity as UTF-8 CSV, filtered only when an expression is given. The nested
	 * finally blocks close the session, the writer and the stream in that order even on failure. A
	 * session from roleRepository is used for both entities.
	 */
	private void doExport(File file, Expression exp, EntityInfo entity, Object[] params) throws Exception{
		ExportDataHelper helper = new ExportDataHelper();
		if(exp != null){
			helper.setExp(exp);
			helper.setParams(params);
		}
		FileOutputStream out=new FileOutputStream(file);
		try{
			Writer writer=new OutputStreamWriter(out,"UTF-8");
			try{
			Session session = roleRepository.getSession();
			 try{
				 EntityAdvFunc.exportDataToCSV(session,entity, writer, helper);
			 }finally{
				 session.close();
			 }
			}finally{
				writer.close();
			}
		}finally{
			out.close();
		}
	}

	@Override
	public EntityInfo<Role> getRoleEntity() {
		return roleRepository.getEntityInfo();
	}

	@Override
	public EntityInfo<RoleRelation> getRoleRelEntity() {
		return relationrep.getEntityInfo();
	}

	@Override
	public Collection<Role> findAll() {
		return roleRepository.findAll();
	}

	@Override
	public RoleAuthRelationRepository getRoleAuthRelationRepository() {
		// Calls ExceptionHandler.throwRuntimeException with the unsupported message, so the null
		// is returned only if that call returns normally.
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.roleserviceimpl.nosupportgetroleauthrelation", "不支持获取第三方角色-用户机构仓库！");
		return null;
	}

	/**
	 * synchronized, so the null check and the assignment run under the instance lock.
	 */
	private synchronized PmService getPmService() {
		if ( pmService == null ) {
			pmService = SpringContextHolder.getBean( PmService.class );
		}
		return pmService;
	}

	@Override
	public void cleanCache() {
		// Clears both repository caches as well as the relation cache.
		roleRepository.cleanCache();
		relationrep.cleanCache();
		roleRelationCacheManager.cleanCache();
	}
}
