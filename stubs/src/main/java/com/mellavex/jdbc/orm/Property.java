// Stand-in for the platform's ORM property definition.
package com.mellavex.jdbc.orm;

/** One mapped property: name on the bean, field (column) in the table, type letter C/I/N/L/P/D/M. */
public interface Property {
	String getName();

	String getFieldName();

	String getCaption();

	char getType();

	int length();

	int getScale();

	boolean isNullable();

	boolean isUnique();

	boolean isAutoInc();

	boolean isPrimaryKey();

	/** How the value is stored encrypted ("{MD5}"), or empty. */
	String getEncryptType();
}
