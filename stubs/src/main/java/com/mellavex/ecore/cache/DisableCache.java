// Stand-in for the platform's switch that turns caching off for a bean.
package com.mellavex.ecore.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Cache operations on a bean of this class resolve to a no-op cache (see EsenCacheResolver). */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface DisableCache {
}
