// Stand-in for the platform's registry of named data sources (bean "jdbc_connfactorymgr").
package com.mellavex.jdbc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import com.mellavex.jdbc.orm.ORMException;
import com.zaxxer.hikari.HikariDataSource;

/** The default factory runs on Spring's DataSource; the third-party one on the eacl.thirddb.* database. */
@Component("jdbc_connfactorymgr")
public class ConnectFactoryManager {
	private static volatile ConnectFactoryManager instance;
	private final ConnectionFactory defaultFactory;
	private final Map<String, DefaultConnectionFactory> named = new LinkedHashMap<>();

	public ConnectFactoryManager(DataSource dataSource, Environment env) {
		defaultFactory = new DefaultConnectionFactory("", dataSource);
		String name = env.getProperty("eacl.thirddb.name"), url = env.getProperty("eacl.thirddb.url");
		if (name != null && name.length() > 0 && url != null && url.length() > 0) {
			HikariDataSource ds = new HikariDataSource();
			ds.setPoolName(name);
			ds.setJdbcUrl(url);
			ds.setUsername(env.getProperty("eacl.thirddb.username", "sa"));
			ds.setPassword(env.getProperty("eacl.thirddb.password", ""));
			named.put(name, new DefaultConnectionFactory(name, ds));
		}
		instance = this;
	}

	static ConnectFactoryManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("jdbc_connfactorymgr is not started");
		return instance;
	}

	/** The factory of the named data source; null, "" or "default" is the default one. Missing: throws, or null. */
	public ConnectionFactory getConnectionFactory(String dsName, boolean throwIfMissing) {
		if (dsName == null || dsName.trim().length() == 0 || dsName.equalsIgnoreCase("default"))
			return defaultFactory;
		ConnectionFactory cf = named.get(dsName.trim());
		if (cf == null && throwIfMissing)
			throw new ORMException("com.mellavex.jdbc.connectfactorymanager.nods", "数据源{0}不存在", new Object[] { dsName });
		return cf;
	}

	/** Names of the configured non-default data sources. */
	public List<String> listNames() {
		return new ArrayList<>(named.keySet());
	}

	@PreDestroy
	void close() {
		for (DefaultConnectionFactory cf : named.values())
			((HikariDataSource) cf.getDataSource()).close();
		if (instance == this)
			instance = null;
	}
}
