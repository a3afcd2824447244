/*
 * Base class for RoleService implementations. Its reinit does nothing unless a subclass overrides
 * it.
 */
package com.mellavex.eacl.role;

/**
 * <p>
 * Description:抽取公共接口方法.
 * </p>
 */
public abstract class AbstractRoleService implements RoleService {

	public void reinit() {

	}
}
