// Stand-in for the platform's ORM query.
package com.mellavex.jdbc.orm;

import com.mellavex.util.exp.Expression;

public interface Query<T> {
	/** cond uses property names and ? parameters (null = all rows); sort is "prop=desc,..." (null = none). */
	QueryResult<T> query(Expression cond, String sort, Object... params);

	/** As above, loading only propNames (null = all properties). */
	QueryResult<T> query(Expression cond, String sort, String[] propNames, Object... params);

	/** Primary-key lookup, null if missing. */
	T get(Object id);
}
