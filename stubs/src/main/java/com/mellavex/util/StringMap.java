// Stand-in for the platform's String-to-String map with typed accessors.
package com.mellavex.util;

import java.util.LinkedHashMap;

public class StringMap extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public StringMap() {
	}

	/** Stores the value as text; null removes the key. */
	public void setValue(String k, Object v) {
		if (v == null)
			remove(k);
		else
			put(k, v.toString());
	}

	public String getString(String k) {
		return get(k);
	}

	public int getInt(String k, int def) {
		return StrFunc.parseInt(get(k), def);
	}

	public boolean getBool(String k, boolean def) {
		return StrFunc.parseBoolean(get(k), def);
	}
}
