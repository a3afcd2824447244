// Stand-in for the platform's expression engine: descriptor of an operator or a function.
package com.mellavex.util.exp;

public class ExpFuncOp {
	private final String name;
	private final int index;
	private final boolean func;
	private final char returnType;

	/** A helper's getFuncInfo may return its own descriptor; such functions are computed by ExpEvaluateHelper.calcFunc*. */
	public ExpFuncOp(String name, int index, boolean func, char returnType) {
		this.name = name;
		this.index = index;
		this.func = func;
		this.returnType = returnType;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public boolean isFunc() {
		return func;
	}

	public char getReturnType() {
		return returnType;
	}

	public String toString() {
		return name;
	}
}
