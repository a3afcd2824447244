// Stand-in for the platform's per-bean cache name contract.
package com.mellavex.ecore.cache;

/** A bean that tells the cache resolver which cache its operations use. */
public interface CacheNameResolver {
	String getCacheName();

	/** The cache of the bean's pages and lists, which its writes clear whole. */
	default String getCollectionCacheName() {
		return getCacheName();
	}
}
