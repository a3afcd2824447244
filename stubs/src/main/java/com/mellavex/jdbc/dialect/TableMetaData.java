// Stand-in for the platform's table metadata.
package com.mellavex.jdbc.dialect;

public interface TableMetaData {
	int getColumnCount();

	/** 0-based. */
	String getColumnName(int i);

	/** Case-insensitive; null if absent. */
	TableColumnMetaData getColumn(String name);
}
