// Stand-in for the platform's database metadata reader.
package com.mellavex.jdbc.dialect;

import java.sql.SQLException;

public interface DbMetaData {
	/** null if the table does not exist. */
	TableMetaData getTableMetaData(String table) throws SQLException;
}
