// Stand-in for the platform's connection factory over a DataSource.
package com.mellavex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import com.mellavex.jdbc.dialect.DbDefiner;
import com.mellavex.jdbc.dialect.Dialect;
import com.mellavex.jdbc.dialect.impl.DbDef;

public class DefaultConnectionFactory implements ConnectionFactory {
	private final String name;
	private final DataSource dataSource;
	private final DbDef def = new DbDef(this);

	public DefaultConnectionFactory(String name, DataSource dataSource) {
		this.name = name;
		this.dataSource = dataSource;
	}

	/** The factory of a named data source ("" = default), from the jdbc_connfactorymgr bean. */
	public static ConnectionFactory get(String dsName, boolean throwIfMissing) {
		return ConnectFactoryManager.getInstance().getConnectionFactory(dsName, throwIfMissing);
	}

	public String getName() {
		return name;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	public DbDefiner getDbDefiner() {
		return def;
	}

	public Dialect getDialect() {
		return def;
	}
}
