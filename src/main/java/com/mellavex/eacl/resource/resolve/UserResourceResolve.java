/*
 * Turns User objects into resource ids. The id is the user module type prefix plus the user id.
 * The user's caption, an icon and the user itself are attached. createResource wraps a given id
 * string as is.
 */
package com.mellavex.eacl.resource.resolve;

import com.mellavex.eacl.User;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.eres.ResourceResolve;
import com.mellavex.eres.resource.DefaultResourceId;

import org.springframework.stereotype.Component;

@Component
public class UserResourceResolve implements ResourceResolve {

	private static String[] modules = new String[] { EaclResourceConst.RES_TYPE_USER
			.getMoudleType() };

	@Override
	public ResourceId createResource(String resId) {
		return new DefaultResourceId(resId);
	}

	@Override
	public ResourceId obj2Resource(Object obj) {

		User user = (User) obj;

		// The prefix and the id are joined with no separator, so module type M and user id 42 give
		// M42.
		ResourceId res = new DefaultResourceId(modules[0] + user.getId());
		res.setCaption(user.getCaption());
		res.setIcon("&#xe1a6;");
		res.setResourceObj(user);

		return res;

	}

	@Override
	public Class<?> getObjClass() {
		return User.class;
	}

	@Override
	public String[] getModuleTypes() {
		return modules;
	}

}
