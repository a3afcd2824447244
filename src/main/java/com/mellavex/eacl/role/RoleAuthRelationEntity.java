/*
 * Persistent record that links a role to a grantee. authtype tells which kind of grantee it is,
 * authid identifies it within that kind, and roleid names the role. It also carries an opers
 * string. Getters and setters apply no checks.
 */
package com.mellavex.eacl.role;

import com.mellavex.ecore.domain.RootEntity;

/**
 * <p>
 * Description:角色对组织机构、用户组、用户赋权关系.
 * </p>
 */
public class RoleAuthRelationEntity extends RootEntity {

	/**
	 * 允许序列化.
	 */
	private static final long serialVersionUID = -4640549562118648239L;

	/**
	 * 赋权类型.
	 */
	private int authtype;

	/**
	 * 对应权限中的内部Id.
	 */
	private String authid;

	/**
	 * 角色ID.
	 */
	private String roleid;

	private String opers;

	/**
	 * 赋权类型.
	 * 
	 * @return int 赋权类型
	 */
	public int getAuthtype() {
		return authtype;
	}

	public void setAuthtype(int authtype) {
		this.authtype = authtype;
	}

	/**
	 * 权限的内编Id.
	 * 
	 * @return String 权限的内编Id
	 */
	public String getAuthid() {
		return authid;
	}

	public void setAuthid(String authid) {
		this.authid = authid;
	}

	/**
	 * 角色ID.
	 */
	public String getRoleid() {
		return roleid;
	}

	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}

	public String getOpers() {
		return opers;
	}

	public void setOpers(String opers) {
		this.opers = opers;
	}

}
