// Stand-in for the platform's tree maintenance helper.
package com.mellavex.jdbc.orm.helper;

import com.mellavex.jdbc.orm.QueryResult;

public interface TreeHelper<T> {
	/** Deletes the node (and its descendants when withChildren) and refreshes the parent's leaf flag. */
	void delete(String id, boolean withChildren);

	/** Updates the node stored under oldId; children follow an id change and leaf flags are refreshed. */
	void update(String oldId, T bean);

	/** Direct children, or all descendants when recursive. */
	QueryResult<T> listChildren(String parentId, boolean recursive, String sort);
}
