// Stand-in for the platform's inheritable class-level cache settings.
package com.mellavex.ecore.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.core.annotation.AliasFor;

/** Spring's @CacheConfig, inherited by subclasses. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@CacheConfig
public @interface InheritableCacheConfig {
	@AliasFor(annotation = CacheConfig.class)
	String[] cacheNames() default {};

	@AliasFor(annotation = CacheConfig.class)
	String keyGenerator() default "";

	@AliasFor(annotation = CacheConfig.class)
	String cacheResolver() default "";
}
