// Stand-in for the platform's named objects handed from a restore to its restore event.
package com.mellavex.ecore.backuprestore.restore.events;

import java.util.HashMap;
import java.util.Map;

public class RestoreEventContext {
	private final Map<String, Object> values = new HashMap<>();

	public void setContext(String key, Object value) {
		values.put(key, value);
	}

	/** The value under key, or null. */
	public <T> T getContext(String key, Class<T> type) {
		return type.cast(values.get(key));
	}
}
