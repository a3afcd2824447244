// Stand-in for the platform's ORM row-cache manager.
package com.mellavex.jdbc.orm.cache;

/**
 * The stand-in ORM reads every row from the database and keeps no row cache, so there is never a stale entry
 * to drop: clearCache has nothing to release.
 */
public class ORMCacheManager {
	private static final ORMCacheManager INSTANCE = new ORMCacheManager();

	public static ORMCacheManager getInstance() {
		return INSTANCE;
	}

	/** Drops the cached rows of the entity (none are kept); group is the cache group, unused. */
	public void clearCache(Object group, String entityName) {
	}
}
