// Stand-in for the platform's tree entity definition.
package com.mellavex.jdbc.orm.helper;

import com.mellavex.jdbc.orm.EntityInfo;

/** A tree entity: property names of the id, the parent id, the leaf flag and the ancestor ids (upids -> upid0..upid9). */
public interface TreeEntityInfo<T> extends EntityInfo<T> {
	/** The parent id that top-level rows carry. */
	String getRootUpid();

	String getIdPropertyName();

	String getUpIdPropertyName();

	String getBtypePropertyName();

	String getUpidsPropertyName();
}
