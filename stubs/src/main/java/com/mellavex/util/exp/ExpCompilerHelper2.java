// Stand-in for the platform's expression engine: a compiler helper that also checks member names.
package com.mellavex.util.exp;

public interface ExpCompilerHelper2 extends ExpCompilerHelper {
	boolean hasMethod(ExpressionNode left, String name);

	boolean hasProperty(ExpressionNode left, String name);
}
