// Stand-in for the platform's SQL dialect.
package com.mellavex.jdbc.dialect;

import java.sql.SQLException;

/** SQL snippet generators of one database. */
public interface Dialect {
	interface DataBaseInfo {
		boolean isOracle();
	}

	DataBaseInfo getDataBaseInfo();

	/** A timestamp from the literal text "yyyy-MM-dd HH:mm:ss" (given without quotes). */
	String funcToDateTime(String literal);

	/** A timestamp from a char expression in the given Oracle-style format (YYYY MM DD HH24 MI SS). */
	String funcCharToDate(String charExpr, String fmt);

	/** A char expression of a date in the given Oracle-style format (YYYY, Q, MM, YYYYMMDD, ...). */
	String funcDateToChar(String dateExpr, String fmt);

	String funcStrCat(String a, String b);

	String funcAsInt(String expr);

	String funcAsStr(String expr);

	String funcIf(String cond, String thenExpr, String elseExpr);

	DbMetaData createDbMetaData() throws SQLException;
}
