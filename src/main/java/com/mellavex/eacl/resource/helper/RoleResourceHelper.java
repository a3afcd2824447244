/*
 * Exposes roles as nodes of a resource tree whose top is a synthetic root role named "--", reached
 * through listResByParent, which returns a list holding only that node. Every other node is named
 * by a role id and resolved through a RoleService fetched from Spring on each call: getRoleParent
 * for the parent, getRoleChildren for the children and find for a single role. Each real-role node
 * carries its Role object and has its owner set from the role's owner id, which getCaption and
 * getOwner read back.
 */
package com.mellavex.eacl.resource.helper;

import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceTreeBound;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.helper.DynamicResourceHelper;
import com.mellavex.eres.resource.DefaultResourceId;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 角色寻址帮助类
 */
public class RoleResourceHelper extends DynamicResourceHelper{
	
	public static final String ROLE_RS_PREFIX = "EACL$4$";

    public ResourceId getResourceId(String resId) {
        String roleid = ResourceUtil.getStrResId(resId).getName();
        // "--" or an empty name means the root role, built without any lookup; its id is the
        // module type followed by "--".
        if("--".equals(roleid) || StrFunc.isNull(roleid)){
            return new DefaultResourceId(getModuleType()+"--", "根角色", "com.mellavex.eacl.resource.roleresourcehelper.rootrole", this);
        }
        RoleService roleService = SpringContextHolder.getBean(RoleService.class);
        Role role = roleService.find(roleid);
        if (role != null) {
            // Single-role lookups use the role's name key as the i18n key, whereas the parent and
            // child nodes built below pass an empty key.
            DefaultResourceId res=super.getResId(getModuleType()+role.getId(), role.getName(), role.getNamekey() , "&#xe1a9;", role);
            res.setOwner(role.getOwnerid());
            return res;
        }
        return null;
    }
    
	public ResourceId getParentNode(ResourceId currentResource) {
	    String roleId=currentResource.getName();
	    RoleService roleService = SpringContextHolder.getBean(RoleService.class);
	    // The root role's own parent is left to the inherited logic.
	    if("--".equals(roleId) || StrFunc.isNull(roleId)){
	        return super.getParentNode(currentResource);
	    }
	    Role parent = roleService.getRoleParent(roleId);
	    if (parent == null) {
	    	//如果没有父角色，返回获取根角色的资源
	        return new DefaultResourceId(getModuleType()+"--", "根角色", "com.mellavex.eacl.resource.roleresourcehelper.rootrole", this);
	    }
	    DefaultResourceId res=super.getResId(getModuleType()+parent.getId(), parent.getName(), "" , "&#xe1a9;", parent);
	    res.setOwner(parent.getOwnerid());
	    return res;
	}
	
	public List<ResourceId> listResByParent(String name, ResourceTreeBound bound) {
	    List<ResourceId> resid=new ArrayList<ResourceId>();
	    resid.add(new DefaultResourceId(getModuleType()+"--", "根角色", "com.mellavex.eacl.resource.roleresourcehelper.rootrole", this));
	    return resid;
	}

	public List<ResourceId> listChildren(ResourceId currentResource,
			ResourceTreeBound bound) {
	    // The node name is passed as is, so for the root node the service is asked for the
	    // children of "--".
	    String roleName=currentResource.getName();
    	RoleService roleService = SpringContextHolder.getBean(RoleService.class);
    	Collection<Role> childs = roleService.getRoleChildren(roleName, false);// 得到当前的角色的所有子角色
    	List<ResourceId> resid=new ArrayList<ResourceId>();
    	// A null result from the service gives an empty list rather than null.
    	if(childs!=null){
    		for (Role r : childs) {
    		    DefaultResourceId res=super.getResId(getModuleType()+r.getId(), r.getName(), "" , "&#xe1a9;", r);
    		    res.setOwner(r.getOwnerid());
    			resid.add(res);
    		}
    	}
    	return resid;
	}

	public Object getResourceObj(ResourceId currentResource) {
		String roleid = currentResource.getName();
    	Role role = null;
    	// For the root or an empty name, a Role is built in memory with id "--" and a name read
    	// through I18N under the given key, with the second argument as default text.
    	if (!"--".equals(roleid) && !StrFunc.isNull(roleid)) {
        	RoleService roleService = SpringContextHolder.getBean(RoleService.class);
        	role = roleService.find(roleid);
    	} else {
    		role = new Role();
	    	role.setId("--");
	    	role.setName(I18N.getString("com.mellavex.eacl.resource.roleresourcehelper.rootorg","根机构"));
    	}
    	return role;
	}

	protected String getParentNameByRes(ResourceId currentResource) {
		return null;
	}

	public ResourceId getResByName(String name) {
		return null;
	}

	/**
	 * 根据资源获取资源描述
	 */
	public String getCaption(ResourceId currentResource) {
		Role obj = ((Role)currentResource.getResourceObj(Role.class));
		if(obj!=null) {
			return obj.getName();
		}
		return null;
	}

	public String getIcon(ResourceId currentResource) {
		return "&#xe1a9;";
	}

	/**
	 * 根据资源获取资源拥有者id
	 */
	public String getOwner(ResourceId currentResource) {
		// Owner comes from the attached Role, matching the owner set when the nodes are built.
		Role obj = ((Role)currentResource.getResourceObj(Role.class));
		if(obj!=null) {
			return obj.getOwnerid();
		}
		return null;
	}
}
