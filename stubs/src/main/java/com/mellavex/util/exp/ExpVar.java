// Stand-in for the platform's expression engine: a variable known to the compiler.
package com.mellavex.util.exp;

public interface ExpVar {
	String getName();

	/** Data type code: 'C' string, 'I' integer, 'N' number, 'L' logical, 'P' date, '*' object. */
	char getType();
}
