// Stand-in for the platform's SET list of a bulk update.
package com.mellavex.ecore.repository;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** property = value pairs; a com.mellavex.util.exp.Expression value is a SQL expression over properties. */
public class PropertySetter implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public static PropertySetter create() {
		return new PropertySetter();
	}

	public PropertySetter add(String property, Object value) {
		values.put(property, value);
		return this;
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
