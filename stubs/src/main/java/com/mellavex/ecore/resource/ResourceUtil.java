// Stand-in for the platform's static resource helpers: id parsing and lookups in the resource tree.
package com.mellavex.ecore.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eres.ResourceResolve;
import com.mellavex.eres.ResourceTree;
import com.mellavex.eres.resource.DefaultResourceId;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.util.StrFunc;

public class ResourceUtil {
	/** The resource from the resource tree, or null when it does not exist. */
	public static ResourceId getResource(String rid) {
		return getResource(rid, false);
	}

	public static ResourceId getResource(String rid, boolean throwIfNotExists) {
		ResourceId r = StrFunc.isNull(rid) ? null : SpringContextHolder.getBean(ResourceTree.class).getResource(rid);
		if (r == null && throwIfNotExists)
			throw new RuntimeException4I18N("com.mellavex.ecore.resource.resourceutil.notexists", "资源{0}不存在", rid);
		return r;
	}

	/** Parses the id only (module, type, name); no lookup. */
	public static ResourceId getStrResId(String rid) {
		return rid == null ? null : new DefaultResourceId(rid);
	}

	/** An uninitialised resource: made by the resolve of the id's type, else parsed from the id. */
	public static ResourceId getNotInitResource(String rid) {
		if (rid == null)
			return null;
		ResourceResolve r = SpringContextHolder.getBean(ResourceService.class).getResolve(getMoudleType(rid));
		return r == null ? getStrResId(rid) : r.createResource(rid);
	}

	public static String getResourceId(String moduleId, int type, String name) {
		return moduleId + "$" + type + "$" + StrFunc.null2blank(name);
	}

	/** The prefix module$type$ of the id (the whole id when it has no second $). */
	public static String getMoudleType(String rid) {
		if (rid == null)
			return "";
		int a = rid.indexOf('$'), b = a < 0 ? -1 : rid.indexOf('$', a + 1);
		return b < 0 ? rid : rid.substring(0, b + 1);
	}

	/** A resource named by the names joined with $, e.g. ("EACL", 4, "r1") gives EACL$4$r1. */
	public static ResourceId createResource(String moduleId, int type, Object... names) {
		StringBuilder sb = new StringBuilder();
		for (Object n : names)
			sb.append(sb.length() > 0 ? "$" : "").append(n == null ? "" : n);
		return getNotInitResource(getResourceId(moduleId, type, sb.toString()));
	}

	/** The ancestors of r, nearest first, without r itself. */
	public static Collection<ResourceId> listParentResource(ResourceId r) {
		List<ResourceId> list = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		seen.add(r.getId());
		while ((r = r.getParentNode()) != null && seen.add(r.getId()))
			list.add(r);
		return list;
	}

	public static ResourceId obj2Resource(Object domainObj) {
		return SpringContextHolder.getBean(ResourceService.class).obj2Resource(domainObj);
	}
}
