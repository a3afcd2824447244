// Stand-in for the platform's JDBC connection factory.
package com.mellavex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import com.mellavex.jdbc.dialect.DbDefiner;
import com.mellavex.jdbc.dialect.Dialect;

public interface ConnectionFactory {
	/** A new connection; the caller closes it. */
	Connection getConnection() throws SQLException;

	DbDefiner getDbDefiner();

	Dialect getDialect();
}
