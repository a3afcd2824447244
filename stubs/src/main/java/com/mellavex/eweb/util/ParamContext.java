// Stand-in for the platform's named-parameter context.
package com.mellavex.eweb.util;

public interface ParamContext {
	<T> T getContext(String name, Class<T> cls);

	Object setContext(String name, Object value);
}
