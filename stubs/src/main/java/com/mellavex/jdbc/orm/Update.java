// Stand-in for the platform's ORM bulk update.
package com.mellavex.jdbc.orm;

import com.mellavex.util.exp.Expression;

/** UPDATE table SET ... WHERE cond. Values and condition persist between executeUpdate calls until set again. */
public interface Update<T> {
	void setCondition(Expression cond, Object... params);

	/** A value, or an Expression giving a SQL expression over properties. */
	void setPropertyValue(String prop, Object value);

	int executeUpdate();
}
