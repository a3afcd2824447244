// Stand-in for the platform's ORM entity definition.
package com.mellavex.jdbc.orm;

import java.util.List;

/** A mapped entity: name, table, row bean class and properties in mapping order. */
public interface EntityInfo<T> {
	String getEntityName();

	String getTable();

	Class<T> getBean();

	Property getProperty(String name);

	/** Case-insensitive lookup by property name. */
	Property getPropertyIgoreCase(String name);

	List<Property> getProperties();

	Property getPrimaryKey();

	List<Index> listIndexes();
}
