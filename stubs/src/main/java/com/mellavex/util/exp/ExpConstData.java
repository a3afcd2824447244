// Stand-in for the platform's expression engine: a literal value in a compiled expression.
package com.mellavex.util.exp;

public class ExpConstData {
	private final Object value;
	private final char type;

	public ExpConstData(long v) {
		value = Long.valueOf(v);
		type = 'I';
	}

	ExpConstData(Object v, char type) {
		value = v;
		this.type = type;
	}

	public char getType() {
		return type;
	}

	public boolean toBoolean() {
		return ExpUtil.obj2bool(value);
	}

	Object getValue() {
		return value;
	}

	public String toString() {
		return ExpUtil.str(value);
	}
}
