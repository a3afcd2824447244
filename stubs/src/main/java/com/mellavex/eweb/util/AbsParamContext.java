// Stand-in for the platform's map-backed parameter context.
package com.mellavex.eweb.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class AbsParamContext implements ParamContext, Serializable {
	private static final long serialVersionUID = 1L;
	protected Map<String, Object> params = new HashMap<String, Object>();

	/** The value under name, or null if absent; a value of another type throws ClassCastException. */
	public <T> T getContext(String name, Class<T> cls) {
		return cls.cast(params.get(name));
	}

	/** Returns the previous value. */
	public Object setContext(String name, Object value) {
		return params.put(name, value);
	}
}
