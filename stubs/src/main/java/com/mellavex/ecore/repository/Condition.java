// Stand-in for the platform's single search condition.
package com.mellavex.ecore.repository;

import java.io.Serializable;
import java.util.Arrays;

/** property op value; operators: 0 >=, 2 =, 3 <=, 7 IN (value is an array). */
public class Condition implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int GE = 0, LE = 3, IN = 7;
	private final String property;
	private final int operator;
	private final Object value;

	/** single is true for a comparison with one value, false for a list (the operator tells the same). */
	public Condition(String property, boolean single, int operator, Object value) {
		this.property = property;
		this.operator = operator;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public int getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return property + "#" + operator + "#" + (value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
	}
}
