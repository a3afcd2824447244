// Stand-in for the platform's per-bean cache name contract.
package com.mellavex.ecore.cache;

/** A bean that tells the cache resolver which cache its operations use. */
public interface CacheNameResolver {
	String getCacheName();

	/** The cache of its operations that return lists, pages or maps. */
	default String getCollectionCacheName() {
		return getCacheName();
	}
}
