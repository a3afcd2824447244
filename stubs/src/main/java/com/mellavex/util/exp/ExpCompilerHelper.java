// Stand-in for the platform's expression engine: resolves variables and custom functions at compile time.
package com.mellavex.util.exp;

public interface ExpCompilerHelper {
	/** null when the name is unknown. */
	ExpVar getExpVar(String name) throws ExpException;

	/** null when the helper has no such function. */
	ExpFuncOp getFuncInfo(String funcName) throws ExpException;
}
