// Stand-in for the platform's resource tree filter contract.
package com.mellavex.eres.filter;

import com.mellavex.ecore.resource.ResourceId;

public interface ResourceTreeFilter {
	String[] getModuleType();

	String[] getLeafTypes();

	String[] getFilterTypes();

	/** True hides the node. */
	boolean doFilter(ResourceId node);
}
