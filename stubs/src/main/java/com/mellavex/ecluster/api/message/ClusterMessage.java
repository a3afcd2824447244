// Stand-in for the platform's cluster message: a module name, parameters and a result.
package com.mellavex.ecluster.api.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ClusterMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private String module;
	private final Map<String, Object> params = new HashMap<>();
	private Object result;

	public static ClusterMessage create() {
		return new ClusterMessage();
	}

	public ClusterMessage setModule(String module) {
		this.module = module;
		return this;
	}

	public ClusterMessage setParam(String key, Object value) {
		params.put(key, value);
		return this;
	}

	public Object getParam(String key) {
		return params.get(key);
	}

	public String getParamStr(String key) {
		Object v = params.get(key);
		return v == null ? null : v.toString();
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
