/*
 * Turns Role objects into resource ids. The id is the role module type followed by the role id.
 * The resource also carries the role name as caption, an icon, the role itself and its owner id.
 */
package com.mellavex.eacl.resource.resolve;

import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.eacl.role.Role;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.eres.ResourceResolve;
import com.mellavex.eres.resource.DefaultResourceId;

import org.springframework.stereotype.Component;

@Component
public class RoleResourceResolve implements ResourceResolve {

	private static String[] modules = new String[] { EaclResourceConst.RES_TYPE_ROLE
			.getMoudleType() };

	@Override
	public ResourceId createResource(String resId) {
		return new DefaultResourceId(resId);
	}

	@Override
	public ResourceId obj2Resource(Object obj) {

		Role role = (Role) obj;

		ResourceId res = new DefaultResourceId(modules[0] + role.getId());
		// getName returns the translated name when the role has a name key, so the caption follows
		// the current locale.
		res.setCaption(role.getName());
		res.setIcon("&#xe1a9;");
		res.setResourceObj(role);
		// Of the three resolvers, only the role one sets an owner on the resource.
		res.setOwner(role.getOwnerid());

		return res;

	}

	@Override
	public Class<?> getObjClass() {
		return Role.class;
	}

	@Override
	public String[] getModuleTypes() {
		return modules;
	}

}
