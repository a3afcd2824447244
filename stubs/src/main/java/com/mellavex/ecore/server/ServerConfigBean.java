// Stand-in for the platform's server settings bean.
package com.mellavex.ecore.server;

import java.util.Map;
import java.util.TreeMap;

/** Server settings as string key/value pairs, read back converted to the asked type. */
public class ServerConfigBean {
	final Map<String, String> props = new TreeMap<>();

	public void setProperty(String key, String value) {
		props.put(key, value);
	}

	/** The value converted to type (String, Integer, Long, Double, Boolean); def when absent or unconvertible. */
	public Object getProperty(String key, Class<?> type, Object def) {
		String v = props.get(key);
		if (v == null || v.isEmpty())
			return def;
		try {
			if (type == Integer.class || type == int.class)
				return Integer.valueOf(v.trim());
			if (type == Long.class || type == long.class)
				return Long.valueOf(v.trim());
			if (type == Double.class || type == double.class)
				return Double.valueOf(v.trim());
			if (type == Boolean.class || type == boolean.class)
				return Boolean.valueOf(v.trim());
			return v;
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
