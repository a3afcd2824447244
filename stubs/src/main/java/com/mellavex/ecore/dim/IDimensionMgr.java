// Stand-in for the platform's code-group manager.
package com.mellavex.ecore.dim;

public interface IDimensionMgr {
	IDimension getDimension(String name);

	/** throwIfMissing: an unknown name throws instead of giving null. */
	IDimension getDimension(String name, boolean throwIfMissing);

	IDimensionDefine[] getDimensionDefines();
}
