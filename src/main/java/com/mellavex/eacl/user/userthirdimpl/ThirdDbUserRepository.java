/*
 * Reads users from an externally maintained database, using the data source named in the org
 * config. Each call opens a new session, which is closed explicitly after use. Deleting and table
 * repair do nothing, because the external side owns the data. Caching is disabled, and prototype
 * scope gives each bean lookup its own instance.
 */
package com.mellavex.eacl.user.userthirdimpl;

import com.mellavex.eacl.user.AbstractUserRepository;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.cache.DisableCache;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("ThirdDbUserRepository")
@Scope("prototype")
@ApplicationRepository(path = "/config/org/user-thirddb-mapping.xml")
@DisableCache
public class ThirdDbUserRepository extends AbstractUserRepository {

	@Override
	protected Session getCurrentSession() {
		// A new session is opened on every call instead of reusing one, so it has to be closed
		// after use, which closeCurrentSession does.
		return entityInfoManager.getSessionFactory(getOrgConfig().getDsname()).openSession();
	}
	
	protected void closeCurrentSession(Session session) {
		session.close();
	}
	
	/**
	 * 第三方库跟机构无关，不支持该方法，直接返回false就可以
	 */
	@Override
	public boolean delete(String orgid, String userid) {
		return false;
	}
	
	@Override
	public void repairTable()  {
		//第三方自己维护数据，不需要工具进行修复
	}

	protected void closeConnection(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			// A SQLException on close is rethrown as an unchecked exception, so a failed close
			// reaches the caller instead of being swallowed.
			ExceptionHandler.rethrowRuntimeException(e);
		}
	}
}
