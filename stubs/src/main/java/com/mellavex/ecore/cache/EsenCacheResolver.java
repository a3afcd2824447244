// Stand-in for the platform's cache resolver (bean "EsenCacheResolver", also the default resolver).
package com.mellavex.ecore.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.mellavex.ecore.repository.PageResult;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.interceptor.CacheEvictOperation;
import org.springframework.cache.interceptor.CacheOperationInvocationContext;
import org.springframework.cache.interceptor.CacheResolver;
import org.springframework.cache.support.NoOpCache;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;

/**
 * Resolves the caches of an operation: the names it gives, else the bean's CacheNameResolver name (its
 * collection cache for operations returning lists, pages or maps; both for an all-entries eviction),
 * else the bean's class name. Beans marked @DisableCache get a no-op cache. As the CachingConfigurer
 * it is the resolver for every operation that names none, e.g. repository @CacheEvict.
 */
@Component("EsenCacheResolver")
public class EsenCacheResolver extends CachingConfigurerSupport implements CacheResolver {
	private final ObjectProvider<CacheManager> cacheManager;

	public EsenCacheResolver(ObjectProvider<CacheManager> cacheManager) {
		this.cacheManager = cacheManager;
	}

	@Override
	public CacheResolver cacheResolver() {
		return this;
	}

	@Override
	public Collection<? extends Cache> resolveCaches(CacheOperationInvocationContext<?> context) {
		Object target = context.getTarget();
		Class<?> cls = AopProxyUtils.ultimateTargetClass(target);
		Collection<String> names = context.getOperation().getCacheNames();
		if (names.isEmpty() && target instanceof CacheNameResolver r) {
			Class<?> t = context.getMethod().getReturnType();
			boolean many = t.isArray() || Collection.class.isAssignableFrom(t) || Map.class.isAssignableFrom(t) || PageResult.class.isAssignableFrom(t);
			boolean all = context.getOperation() instanceof CacheEvictOperation e && e.isCacheWide();
			names = all ? List.of(r.getCacheName(), r.getCollectionCacheName()) : List.of(many ? r.getCollectionCacheName() : r.getCacheName());
		} else if (names.isEmpty())
			names = List.of(cls.getName());
		boolean disabled = AnnotatedElementUtils.hasAnnotation(cls, DisableCache.class);
		List<Cache> caches = new ArrayList<>(names.size());
		for (String name : names) {
			Cache cache = disabled ? new NoOpCache(name) : cacheManager.getObject().getCache(name);
			if (cache == null)
				throw new IllegalArgumentException("Cannot find cache named '" + name + "' for " + context.getOperation());
			caches.add(cache);
		}
		return caches;
	}
}
