// Stand-in for the platform's SQL helpers.
package com.mellavex.jdbc;

import java.sql.Types;

public class SqlFunc {
	/** SQL reserved words that may not be used as field names. */
	public static String[] KEYWORDS = { "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CASE", "CHECK", "COLUMN",
			"CONSTRAINT", "CREATE", "CROSS", "CURRENT", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "DATE",
			"DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "END", "EXCEPT", "EXISTS", "FALSE", "FETCH", "FOR", "FOREIGN",
			"FROM", "FULL", "GROUP", "HAVING", "IF", "IN", "INDEX", "INNER", "INSERT", "INTERSECT", "INTERVAL", "INTO", "IS", "JOIN",
			"KEY", "LEFT", "LIKE", "LIMIT", "MINUS", "NATURAL", "NOT", "NULL", "OFFSET", "ON", "OR", "ORDER", "OUTER", "PRIMARY",
			"REFERENCES", "RIGHT", "ROW", "ROWNUM", "SELECT", "SET", "SOME", "TABLE", "THEN", "TO", "TOP", "TRUE", "UNION", "UNIQUE",
			"UPDATE", "USER", "VALUE", "VALUES", "VIEW", "WHEN", "WHERE", "WITH" };

	/** The ORM type letter of a java.sql.Types code: C, M, I, N, L, D, P or X (binary). */
	public static char getType(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
			return 'I';
		case Types.NUMERIC: case Types.DECIMAL: case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
			return 'N';
		case Types.BIT: case Types.BOOLEAN:
			return 'L';
		case Types.DATE:
			return 'D';
		case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE: case Types.TIMESTAMP_WITH_TIMEZONE:
			return 'P';
		case Types.CLOB: case Types.NCLOB: case Types.LONGVARCHAR: case Types.LONGNVARCHAR:
			return 'M';
		case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
			return 'X';
		default:
			return 'C';
		}
	}
}
