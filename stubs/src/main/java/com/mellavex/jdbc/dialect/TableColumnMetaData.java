// Stand-in for the platform's column metadata.
package com.mellavex.jdbc.dialect;

public interface TableColumnMetaData {
	/** A java.sql.Types code. */
	int getType();

	boolean isNullable();

	int getLen();

	int getScale();
}
