/*
 * Repository for role-to-role relation rows in the application's own tables, with a helper that
 * hangs an unattached role under the root "--".
 */
package com.mellavex.eacl.role.repository;

import com.mellavex.eacl.role.RoleRelation;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.util.exp.Expression;

import java.util.List;

/**
 * 角色和角色关联关系仓库
 *
 */
@ApplicationRepository(path= "/config/security/rolerelation-entity.xml")
public class RoleRelationRepository extends AbstractRepository<RoleRelation> {

	/**
	 * 角色尚无关联关系时，添加一个挂在系统根节点下的关联
	 *
	 * @param roleId
	 */
	public void addSysRoleRelation(String roleId) {
		List<RoleRelation> list = findAll(new PageRequest(), new Expression("roleId=?"), new Object[]{roleId}).list();
		// Any existing relation, even one under another parent, prevents the root row from being
		// added.
		if (list == null || list.isEmpty()) {
			add(new RoleRelation("--", roleId));
		}
	}
}
