// Stand-in for the platform's resource service: maps domain objects to resources through the ResourceResolve beans.
package com.mellavex.ecore.resource;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.mellavex.eres.ResourceResolve;

@Component
public class ResourceService {
	@Autowired(required = false)
	private List<ResourceResolve> resolves = Collections.emptyList();

	/** The resource of the first resolve whose object class fits, else null. */
	public ResourceId obj2Resource(Object obj) {
		for (ResourceResolve r : resolves)
			if (r.getObjClass() != null && r.getObjClass().isInstance(obj))
				return r.obj2Resource(obj);
		return null;
	}

	ResourceResolve getResolve(String moduleType) {
		for (ResourceResolve r : resolves)
			for (String t : r.getModuleTypes())
				if (moduleType.equals(t))
					return r;
		return null;
	}
}
