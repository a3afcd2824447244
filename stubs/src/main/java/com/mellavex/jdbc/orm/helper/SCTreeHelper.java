// Stand-in for the platform's slowly-changing tree helper.
package com.mellavex.jdbc.orm.helper;

import com.mellavex.jdbc.orm.QueryResult;

/** Every row is a version valid from fromdate to todate (inclusive); the current version is the one valid now. */
public interface SCTreeHelper<T> {
	/** Inserts a version valid from its fromdate (default now) to its todate (default 2099-12-31 23:59:59). */
	T add(T bean);

	/** Ends the current version now (and those of the descendants when withChildren). */
	void delete(String id, boolean withChildren);

	/** Ends the current version now and inserts the bean as the new one. */
	void update(T bean);

	/** The version valid at the time. */
	T get(String id, long dateMillis);

	/** Every version, oldest first. */
	QueryResult<T> get(String id);

	QueryResult<T> listChildren(String parentId, boolean recursive, long dateMillis, String sort);
}
