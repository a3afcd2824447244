/*
 * Declares a resource-tree filter that also checks one resource for a permission checker with a
 * three-way result (continue, allow, deny) and lists a login's cached permission collections.
 */
package com.mellavex.eacl;

import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.eres.filter.ResourceTreeFilter;

import java.util.List;

public interface AuthPmTreeHelper extends ResourceTreeFilter {
	
	public final int CHECK_CONTINUE = 0;
	public final int CHECK_TRUE = 1;
	public final int CHECK_FALSE = -1;
	
	public int check(ResourceId resId, String restype, int type, PmChecker checker);
	
	/**
	 * 获取登陆用户的所有的权限
	 * @param login
	 * @return
	 */
	public List<PmCollection> listPmCache(Login login);

}
