// Stand-in for the platform's code item (one code of a code group).
package com.mellavex.ecore.dim;

public interface IDimensionItem {
	String getCaption();

	String getRealId();
}
