// Stand-in for the platform's expression engine: a plain named, typed variable.
package com.mellavex.util.exp;

import java.io.Serializable;

public class ExpVarImpl implements ExpVar, Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final char type;

	public ExpVarImpl(String name, char type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public char getType() {
		return type;
	}

	public String toString() {
		return name;
	}
}
