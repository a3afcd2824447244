// Stand-in for the platform's tree bound: context values and the filter and leaf types of a tree request.
package com.mellavex.ecore.resource;

import java.util.HashMap;
import java.util.Map;

import com.mellavex.util.StrFunc;

public class ResourceTreeBound {
	private final Map<String, Object> context = new HashMap<>();
	private String[] filterTypes, leafTypes;

	public Object getContext(String key) {
		return context.get(key);
	}

	public <T> T getContext(String key, Class<T> type) {
		Object v = context.get(key);
		return type.isInstance(v) ? type.cast(v) : null;
	}

	public void setContext(String key, Object value) {
		context.put(key, value);
	}

	public String[] getFilterTypes() {
		return filterTypes;
	}

	/** Comma-separated id prefixes (or ids) whose nodes are left out of the children. */
	public void setFilterTypes(String types) {
		filterTypes = StrFunc.isNull(types) ? null : types.split(",");
	}

	public String[] getLeafTypes() {
		return leafTypes;
	}

	/** Comma-separated id prefixes (or ids) whose nodes list no children. */
	public void setLeafTypes(String types) {
		leafTypes = StrFunc.isNull(types) ? null : types.split(",");
	}
}
