// Stand-in for the platform's ORM session.
package com.mellavex.jdbc.orm;

import java.sql.Connection;

import com.mellavex.util.exp.Expression;

/** Entity operations on one data source; entities are looked up by name in the EntityInfoManager. */
public interface Session {
	void close();

	/** A new raw connection; the caller closes it. */
	Connection getConnection();

	<T> Query<T> createQuery(Class<T> bean, String entityName);

	<T> Update<T> createUpdate(Class<T> bean, String entityName);

	/** Batched INSERT of the given properties, all when none are given. */
	<T> Batch<T> createInsertBatch(Class<T> bean, String entityName, String... props);

	/** Batched DELETE matching on the given key properties. */
	<T> Batch<T> createDeleteBatch(Class<T> bean, String entityName, String... keyProps);

	void add(String entityName, Object bean);

	/** UPDATE by primary key, of the given properties or all of them. */
	void update(String entityName, Object bean, String... props);

	/** Deletes all rows. */
	void delete(String entityName);

	/** Deletes the matching rows and returns how many. */
	int delete(String entityName, Expression cond, Object... params);
}
