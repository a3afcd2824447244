/*
 * Repository for the application's own role table, exposing sessions on the default session
 * factory rather than on the role-configured data source.
 */
package com.mellavex.eacl.role.repository;

import com.mellavex.eacl.role.Role;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.SessionFactory;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 角色仓库
 *
 */
@ApplicationRepository(path= "/config/security/role-entity.xml")
public class RoleRepository extends AbstractRepository<Role> {

	@Autowired
	private EntityInfoManager entityInfoManager;

	/**
	 * Opens a new session on each call; the caller owns it and must close it.
	 */
	public Session getSession() {
		SessionFactory factory = entityInfoManager.getSessionFactory();
		Session session = factory.openSession();
		return session;
	}

}
