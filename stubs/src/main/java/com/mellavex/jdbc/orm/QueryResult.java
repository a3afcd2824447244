// Stand-in for the platform's lazy ORM query result.
package com.mellavex.jdbc.orm;

import java.util.List;

public interface QueryResult<T> {
	/** Rows from offset start, at most count of them; a negative start or count means all rows. */
	List<T> list(int start, int count);

	int calcTotalCount();
}
