// Stand-in for the platform's code group (dimension).
package com.mellavex.ecore.dim;

public interface IDimension {
	DimensionTree getTree();
}
