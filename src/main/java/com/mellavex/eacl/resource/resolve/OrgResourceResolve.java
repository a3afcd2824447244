/*
 * Turns Org objects into resource ids for the resource framework. obj2Resource builds the id from
 * the org module type followed by the org id, and attaches the caption, an icon and the org
 * itself. createResource wraps an existing id string unchanged.
 */
package com.mellavex.eacl.resource.resolve;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.eres.ResourceResolve;
import com.mellavex.eres.resource.DefaultResourceId;

import org.springframework.stereotype.Component;

@Component
public class OrgResourceResolve implements ResourceResolve {

	private static String[] modules = new String[] { EaclResourceConst.RES_TYPE_ORG
			.getMoudleType() };

	@Override
	public ResourceId createResource(String resId) {
		return new DefaultResourceId(resId);
	}

	@Override
	public ResourceId obj2Resource(Object obj) {

		// Any object that is not an Org fails here with ClassCastException.
		Org org = (Org) obj;

		ResourceId res = new DefaultResourceId(modules[0] + org.getId());
		res.setCaption(org.getCaption());
		res.setIcon("&#xe1a5;");
		res.setResourceObj(org);

		return res;

	}

	@Override
	public Class<?> getObjClass() {
		return Org.class;
	}

	@Override
	public String[] getModuleTypes() {
		return modules;
	}

}
