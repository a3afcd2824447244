// Stand-in for the platform's expression engine: the type of an array variable's value.
package com.mellavex.util.exp;

public interface ExpVarArray {
}
