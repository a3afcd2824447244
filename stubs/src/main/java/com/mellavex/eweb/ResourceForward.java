// Stand-in for the platform's marker of the controller method that opens the @ResourcePath resource.
package com.mellavex.eweb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResourceForward {
}
