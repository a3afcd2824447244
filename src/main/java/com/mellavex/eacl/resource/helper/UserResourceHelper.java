/*
 * Exposes users as nodes of a resource tree, each named by its user id and carrying its User
 * object. listResByParent lists the users that the service's find returns for a parent name, and
 * getParentNameByRes gives a user's org id, so user nodes are placed under org nodes. The
 * UserService is fetched from the Spring factory on each call.
 */
package com.mellavex.eacl.resource.helper;

import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceTreeBound;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.helper.DynamicResourceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserResourceHelper extends DynamicResourceHelper {

	private UserService getUserService() {
		return SpringContextHolder.getBean(UserOrgServiceFactory.class).getUserService();
	}

	public ResourceId getResourceId(String resId) {
		// The name inside resId is the user id; the node keeps the caller's resId, and an unknown
		// user gives null.
		User user = getUserService().query(ResourceUtil.getStrResId(resId).getName(), false);
		return (user == null) ? null : getResId(resId, user.getCaption(), null, "&#xe1a6;", user);
	}

	public ResourceId getResByName(String name) {
		return null;
	}

	public List<ResourceId> listResByParent(String name, ResourceTreeBound bound) {
		// Each user found becomes a node whose id is the module type followed by the user id.
		Collection<User> list = getUserService().find(name, new PageRequest()).list();
		List<ResourceId> resIds = new ArrayList<ResourceId>();
		for (User u : list) {
			resIds.add(getResId(getModuleType()+u.getId(), u.getCaption(), null, "&#xe1a6;", u));
		}
		return resIds;
	}

	public Object getResourceObj(ResourceId currentResource) {
		User obj = getUserService().query(currentResource.getName(),true);
		return obj;
	}

	protected String getParentNameByRes(ResourceId currentResource) {
		// The attached User is used first; only when it is missing is the user queried again by
		// node name.
		User obj = (User) currentResource.getResourceObj(User.class);
		if(obj != null) return obj.getOrgid();
		obj = getUserService().query(currentResource.getName(), true);
		return obj.getOrgid();
	}
		
	public String getCaption(ResourceId currentResource) {
		User obj = ((User)currentResource.getResourceObj(User.class));
		if(obj!=null) return obj.getCaption();
		return null;
	}

	public String getIcon(ResourceId currentResource) {
		return "&#xe1a6;";
	}
	

	public String getOwner(ResourceId currentResource) {
		return null;
	}

}
