// Stand-in for the platform's per-bean cache name contract.
package com.mellavex.ecore.cache;

/** A bean that tells the cache resolver which cache its operations use. */
public interface CacheNameResolver {
	String getCacheName();

	/** The cache of the bean's list results (cached operations with no key of their own). */
	default String getCollectionCacheName() {
		return getCacheName();
	}
}
