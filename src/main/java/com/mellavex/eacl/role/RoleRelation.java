/*
 * Entity for one edge between a role and its parent role.
 */
package com.mellavex.eacl.role;

import com.mellavex.ecore.domain.IdEntityImpl;
import com.mellavex.util.UNID;

/**
 * 角色的上下级关系，parent为"--"表示顶层角色
 */
public class RoleRelation extends IdEntityImpl {

	private static final long serialVersionUID = 3810725263119804472L;
	private String parent;
	private String roleId;

	/**
	 * Leaves id to IdEntityImpl, whereas the two-argument constructor draws a new UNID for a new
	 * edge.
	 */
	public RoleRelation() {
	}

	public RoleRelation(String parent, String roleId) {
		this.id = UNID.randomID();
		this.parent = parent;
		this.roleId = roleId;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

}
