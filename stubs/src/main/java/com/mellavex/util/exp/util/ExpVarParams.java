// Stand-in for the platform's expression engine: an @parameter variable with a default value.
package com.mellavex.util.exp.util;

import com.mellavex.util.exp.ExpVarImpl;

public class ExpVarParams extends ExpVarImpl {
	private static final long serialVersionUID = 1L;
	private final String defaultValue;

	public ExpVarParams(String name, char type, String defaultValue) {
		super(name, type);
		this.defaultValue = defaultValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
