// Stand-in for the platform's DDL helper.
package com.mellavex.jdbc.dialect;

import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Document;

/** DDL on a connection; names are matched case-insensitively. */
public interface DbDefiner {
	boolean viewExists(Connection c, String view) throws SQLException;

	void dropView(Connection c, String view) throws SQLException;

	void createView(Connection c, String view, String[] cols, String selectSql) throws SQLException;

	boolean tableOrViewExists(Connection c, String name) throws SQLException;

	boolean tableExists(Connection c, String schema, String table) throws SQLException;

	boolean colExists(Connection c, String table, String column) throws SQLException;

	void dropTable(Connection c, String schema, String table) throws SQLException;

	void renameTable(Connection c, String from, String to) throws SQLException;

	/**
	 * Creates the table of a definition made by XmlWriter.entityToDbdfinerDoc, or adds missing columns, widens
	 * narrower ones and adds the missing primary key and indexes of an existing one.
	 */
	void repairTable(Connection c, Document tableDef, Object options, boolean dropUnknownCols, boolean widen, boolean indexes)
			throws SQLException;
}
