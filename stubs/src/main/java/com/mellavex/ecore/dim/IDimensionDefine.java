// Stand-in for the platform's code-group definition.
package com.mellavex.ecore.dim;

public interface IDimensionDefine {
	String getName();
}
