/*
 * Resource-tree helper for the EACL module. It reports the user type's module type and the EACL$9$
 * prefix as module types, and EACL$9$ as a filter type. It filters no node, supplies no leaf types
 * or permission caches, and scores nodes of the user type or type 9 as 1 and all others as 0.
 */
package com.mellavex.eacl.resource;

import com.mellavex.eacl.AuthPmTreeHelper;
import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.permission.PmCollection;
import com.mellavex.ecore.resource.ResourceId;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EaclAuthTreeHelper implements AuthPmTreeHelper{

	private static String[] filterTypes = { "EACL$9$" };
	
	@Override
	public String[] getModuleType() {
		return new String[] {EaclResourceConst.RES_TYPE_USER.getMoudleType(), "EACL$9$" };
	}

	@Override
	public String[] getLeafTypes() {
		return null;
	}
	
	@Override
	public String[] getFilterTypes() {
		return filterTypes;
	}

	@Override
	public boolean doFilter(ResourceId node) {
		return false;
	}

	@Override
	public int check(ResourceId node, String oper, int operarea, PmChecker pmChecker) {
		// Only the numeric type is compared, not the module, so any node whose getType equals the
		// user type's number scores 1.
		if (node.getType() == EaclResourceConst.RES_TYPE_USER.getType()) {
			return 1;
		} else if (node.getType() == 9) {
			// EACL$9$ 类型的资源直接通过
			return 1;
		}
		return 0;
	}

	@Override
	public List<PmCollection> listPmCache(Login login) {
		return null;
	}

}
