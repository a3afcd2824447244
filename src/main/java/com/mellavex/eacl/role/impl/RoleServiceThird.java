/*
 * Serves roles and role relations from third-party role tables, with the system roles from
 * PowersSeparation taking precedence over table rows. Lookups go through find, which checks the
 * system roles first and then the role repository. Parent and child queries walk relation rows in
 * which the parent value "--" marks the root. Add, remove, save and relation changes are all
 * rejected through ExceptionHandler. Export writes the role and relation rows to two UTF-8 CSV
 * files.
 */
package com.mellavex.eacl.role.impl;

import com.mellavex.eacl.role.AbstractRoleService;
import com.mellavex.eacl.role.PowersSeparation;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleRelation;
import com.mellavex.eacl.role.repository.RoleAuthRelationRepository;
import com.mellavex.eacl.role.repository.RoleRelationThirdRepository;
import com.mellavex.eacl.role.repository.RoleThirdRepository;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.helper.EntityAdvFunc;
import com.mellavex.jdbc.orm.helper.ExportDataHelper;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 使用第三方角色库表
 *
 */
@Lazy(true)
@Service("roleServiceThird")
public class RoleServiceThird extends AbstractRoleService {

	@Autowired
	RoleThirdRepository roleThirdRepository;


	@Autowired
	private RoleRelationThirdRepository roleRelationThirdRepository;
	/**
	 * Not autowired; getRoleAuthRelationRepository fills it on first use from the Spring context.
	 */
	private RoleAuthRelationRepository roleAuthRelationRepository;


	/**
	 * Supplies the fixed system roles that find and the root-level child listing merge in ahead of
	 * or beside table rows.
	 */
	@Autowired
	private PowersSeparation power;
	/**
	 * 根据id查找一个角色
	 *
	 * @param roleId
	 * @return Role对象
	 */
	@Override
	public Role find(String roleId) {
		// 先查系统角色
		Set<Role> roles = power.getRoles();
		// A system role whose id matches wins even if the third-party table has a row with the
		// same id.
		for (Role role : roles) {
			if (StrFunc.compareStr(roleId, role.getId())) {
				return role;
			}
		}
		return (Role)roleThirdRepository.find(roleId);
	}

	/**
	 * The third-party tables are read-only here, so each write method calls ExceptionHandler with
	 * a message key and text; the null or false return is reached only if that call returns.
	 */
	@Override
	public Role add(Role role) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.role.roleservicethird.thirdnosupportadd","当前正在使用第三方角色库表，不支持添加角色");
		return null;
	}

	@Override
	public boolean remove(String roleid) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.role.roleservicethird.thirdnosupportremove","当前正在使用第三方角色库表，不支持删除角色");
		return false;
	}

	@Override
	public RoleRelation addRoleRelation(RoleRelation relation) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.role.roleservicethird.thirdnosupportaddrelation","当前正在使用第三方角色库表，不支持添加角色关联关系");
		return null;
	}

	@Override
	public void removeRelation(String parent, String child) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.role.roleservicethird.thirdnosupportremoverelation","当前正在使用第三方角色库表，不支持删除角色关联关系");
	}

	@Override
	public Role getRoleParent(String roleid) {
		// Relation rows are keyed by child in roleId, so this fetches every row that names roleid
		// as the child.
		Collection<RoleRelation> roleRelations = roleRelationThirdRepository.findAll(null, null, new Expression("roleId = ?"), new Object[]{roleid}).list();
		for (RoleRelation roleRel : roleRelations) {
			String parentid = roleRel.getParent();
			// "--" is the root marker, not a role, so it is skipped; the first parent that
			// resolves through find is returned.
			if (!StrFunc.compareStr("--", parentid)) {
				Role find = this.find(parentid);
				if (find != null) {
					return find;
				}
			}
		}
		return null;
	}

	@Override
	public Collection<Role> getRoleChildren(String roleid, boolean rec) {
		List<Role> childs = new ArrayList<Role>();
		// Both branches make the same call with the flag value; rec decides whether grandchildren
		// are also collected.
		if (rec) {
			recgetRoleChildren(childs, roleid, true);
		} else {
			recgetRoleChildren(childs, roleid, false);
		}
		Collections.sort(childs, new RoleComparator());
		return childs;
	}


	/**
	 * Appends each resolvable child of roleid to childs in depth-first order, recursing when rec
	 * is true; children that find cannot resolve are dropped, along with their subtrees.
	 */
	private void recgetRoleChildren(List<Role> childs, String roleid, boolean rec) {
		Collection<RoleRelation> roleRelations = roleRelationThirdRepository.findAll(null, null, new Expression("parent = ?"), new Object[]{roleid}).list();
		boolean loadSysRole = true;
		for (RoleRelation roleRel : roleRelations) {
			String childRoleid = roleRel.getRoleId();
			Role role = this.find(childRoleid);
			if (role != null) {
				// Only at the root: if the admin role already appears under "--" in the table, the
				// system roles are not appended again below.
				if (StrFunc.compareStr(roleid, "--")) {
					if (StrFunc.compareStr(role.getId(), Role.ADMIN.getId())) {
						loadSysRole = false;
					}
				}
				childs.add(role);
				if (rec) {
					recgetRoleChildren(childs, childRoleid, rec);
				}
			}
		}
		// 根节点下没有超级管理员时，补上系统角色的关联关系
		if (StrFunc.compareStr(roleid, "--")) {
			// For example, if the root rows list only roles a and b and none is admin, childs gets
			// a, b and then every system role.
			if (loadSysRole) {
				Set<Role> roles = power.getRoles();
				for (Role role : roles) {
					RoleRelation relation = new RoleRelation("--", role.getId());
					// The relations are added to the local query result, and the system roles are
					// added to childs, with their own children when rec is true.
					roleRelations.add(relation);
					childs.add(role);
					if (rec) {
						recgetRoleChildren(childs, role.getId(), rec);
					}
				}
			}
		}
	}

	/**
	 * 导出指定的角色
	 *
	 * @param roleids
	 * @param dir     导出文件放置的路径 null则放到临时路径下面
	 * @return File[] {File, File} file0 : 角色信息文件 file1 : 角色关系信息文件
	 * @throws Exception 导出过程中出现异常
	 */
	@Override
	public File[] exportRole(List<String> roleids, File dir) throws Exception {

		// 定义对象
		Expression roleExp = null;
		Expression relationExp = null;
		Object[] roleParams = null;
		Object[] relationParams = null;

		// With a null or empty list both expressions stay null, so doExport applies no filter and
		// exports all rows.
		if (roleids != null && !roleids.isEmpty()) {
			roleParams = new Object[roleids.size()];
			relationParams = new Object[roleids.size() * 2];

			StringBuilder st = new StringBuilder();
			StringBuilder parent = new StringBuilder();
			StringBuilder child = new StringBuilder();

			// For ids [a, b] this builds ((id = ?) or (id = ?)) with params a, b, and relation
			// params a, b, a, b, where the first half feeds the parent terms and the second half
			// the roleId terms.
			for (int i = 0; i < roleids.size(); i++) {
				if (i > 0) {
					st.append(" or ");
					parent.append(" or ");
					child.append(" or ");
				}
				st.append("(id = ?)");
				parent.append("(parent = ?)");
				child.append("(roleId = ?)");

				roleParams[i] = roleids.get(i);
				relationParams[i] = roleids.get(i);
				relationParams[i + roleids.size()] = roleids.get(i);
			}

			roleExp = new Expression("(" + st.toString() + ")");
			// The and keeps only relations whose parent and child are both in the requested list;
			// root rows with parent "--" match only if "--" is itself listed.
			relationExp = new Expression("(" + parent.toString() + ") and (" + child.toString() + ")");
		}

		File[] files = new File[2];
		// When no directory is given, a temporary directory object named with rolerelation is
		// created to hold both files.
		if (dir == null) {
			dir = FileFunc.createTempFileObj(null, "rolerelation", true, true);
		}

		// 导出role表数据
		files[0] = new File(dir + File.separator + "role.txt");
		doExport(files[0], roleExp, roleThirdRepository.getEntityInfo(), roleParams);

		// 导出rolerelation表数据
		files[1] = new File(dir + File.separator + "rolerelation.txt");
		// This is fixed at index 1 and always follows the role file at index 0, which callers read
		// by position.
		doExport(files[1], relationExp, roleRelationThirdRepository.getEntityInfo(), relationParams);

		return files;
	}


	@Override
	public void save(Role role) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.role.roleservicethird.thirdnosupportsave","当前正在使用第三方角色库表，不支持保存角色");
	}

	/**
	 * 将实体数据导出到文件
	 *
	 * @param file
	 * @param exp
	 * @param entity
	 * @param params
	 */
	private void doExport(File file, Expression exp, EntityInfo entity, Object[] params) throws Exception {
		ExportDataHelper helper = new ExportDataHelper();
		// Params are set only together with an expression, so an unfiltered export carries no
		// parameters.
		if (exp != null) {
			helper.setExp(exp);
			helper.setParams(params);
		}
		FileOutputStream out = new FileOutputStream(file);

		try {
			Writer writer = new OutputStreamWriter(out, "UTF-8");

			try {
				// The session comes from the role repository even when the relation entity is
				// exported.
				Session session = roleThirdRepository.getSession();
				try {
					// 执行导出
					EntityAdvFunc.exportDataToCSV(session,entity,  writer, helper);
				} finally {
					// The nested finally blocks close the session, then the writer, then the
					// stream, so each is released even if the CSV export throws.
					session.close();
				}
			} finally {
				writer.close();
			}
		} finally {
			out.close();
		}
	}

	/**
	 * No cache is kept here, so there is nothing to clear.
	 */
	@Override
	public void cleanCache() {
	}

	@Override
	public EntityInfo<Role> getRoleEntity() {
		return roleThirdRepository.getEntityInfo();
	}


	@Override
	public EntityInfo<RoleRelation> getRoleRelEntity() {
		return roleRelationThirdRepository.getEntityInfo();
	}

	@Override
	public Collection<Role> findAll() {
		return roleThirdRepository.findAll();
	}



	@Override
	public RoleAuthRelationRepository getRoleAuthRelationRepository() {
		// The lookup happens on the first call and is reused after that.
		if(roleAuthRelationRepository == null) {
			roleAuthRelationRepository = (RoleAuthRelationRepository) SpringContextHolder.getBean(RoleAuthRelationRepository.class);
		}
		return roleAuthRelationRepository;
	}

}
