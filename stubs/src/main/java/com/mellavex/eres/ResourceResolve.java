// Stand-in for the platform's contract that maps domain objects and ids of some types to resources.
package com.mellavex.eres;

import com.mellavex.ecore.resource.ResourceId;

public interface ResourceResolve {
	ResourceId createResource(String resId);

	ResourceId obj2Resource(Object obj);

	Class<?> getObjClass();

	/** The id prefixes (module$type$) handled. */
	String[] getModuleTypes();
}
