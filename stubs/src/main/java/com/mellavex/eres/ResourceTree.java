// Stand-in for the platform's resource tree: the module's function resources, its dynamic org, user and role resources, and the code groups.
package com.mellavex.eres;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import com.mellavex.ecore.dim.IDimension;
import com.mellavex.ecore.dim.IDimensionDefine;
import com.mellavex.ecore.dim.IDimensionItem;
import com.mellavex.ecore.dim.IDimensionMgr;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceTreeBound;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.eres.helper.DynamicResourceHelper;
import com.mellavex.eres.oper.ResOperBean;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.util.StrFunc;

@Component
public class ResourceTree {
	/*
	 * The module's resource registration, which the platform reads from a module's resource config: the class whose
	 * string constants name function resources (with the ids of the @ResourcePath controllers), each dynamic type with
	 * its helper and the type whose nodes hold its top nodes, and the operations of each type.
	 */
	private static final String CONST_CLASS = "com.mellavex.eacl.resource.EaclResourceConst";
	private static final String[][] DYNAMIC = { { "EACL$1$", "com.mellavex.eacl.resource.helper.OrgResourceHelper", null },
			{ "EACL$2$", "com.mellavex.eacl.resource.helper.UserResourceHelper", "EACL$1$" },
			{ "EACL$4$", "com.mellavex.eacl.resource.helper.RoleResourceHelper", null } };
	private static final ResourceOper CREATE = new ResOperBean("create", "新建", 0), DELETE = new ResOperBean("delete", "删除", 0),
			OWNER = new ResOperBean("owner", "拥有", 0), CREATEROLE = new ResOperBean("createrole", "新建角色", 0);
	private static final Object[][] OPERS = {
			{ "EACL$16$", ResourceOper.VIEW, ResourceOper.EDIT, CREATE, DELETE, ResourceOper.MANAGE, ResourceOper.AUTHORIZE,
					ResourceOper.DENYAUTHORIZE, CREATEROLE },
			{ "EACL$9$", ResourceOper.VIEW },
			{ "EACL$1$", ResourceOper.VIEW, ResOperBean.VIEWCHILD, ResourceOper.EDIT, CREATE, DELETE, ResourceOper.MANAGE,
					ResourceOper.AUTHORIZE, ResourceOper.DENYAUTHORIZE },
			{ "EACL$2$", ResourceOper.VIEW, ResourceOper.EDIT, DELETE, ResourceOper.MANAGE },
			{ "EACL$4$", OWNER, ResourceOper.VIEW, ResourceOper.EDIT, ResourceOper.MANAGE, ResourceOper.AUTHORIZE } };

	@Autowired
	private ApplicationContext ctx;
	private volatile Map<String, DynamicResourceHelper> helpers;
	private final Map<String, ResourceOperSets> opers = new LinkedHashMap<>();

	public ResourceTree() {
		for (Object[] o : OPERS) {
			List<ResourceOper> l = new ArrayList<>();
			for (int i = 1; i < o.length; i++)
				l.add((ResourceOper) o[i]);
			opers.put((String) o[0], new ResourceOperSets((String) o[0], Collections.unmodifiableList(l)));
		}
	}

	/** The live resource, or null when the id's type is unknown or the resource does not exist. */
	public ResourceId getResource(String resId) {
		DynamicResourceHelper h = StrFunc.isNull(resId) ? null : helpers().get(ResourceUtil.getMoudleType(resId));
		return h == null ? null : h.getResourceId(resId);
	}

	/** The operations of the resource's type; empty for a type without operations. */
	public List<ResourceOper> getResOpers(String resId) {
		ResourceOperSets s = opers.get(ResourceUtil.getMoudleType(resId));
		return s == null ? new ArrayList<>() : new ArrayList<>(s.getOpers());
	}

	/** The operations of every type, by id prefix. */
	public Map<String, ResourceOperSets> listOpers() {
		return new LinkedHashMap<>(opers);
	}

	/** The function resources, type by type: the named nodes under each function type's root. */
	public List<ResourceId> listFunctionResources() {
		List<ResourceId> list = new ArrayList<>();
		for (DynamicResourceHelper h : helpers().values())
			if (h instanceof FunctionHelper)
				list.addAll(h.listResByParent("", null));
		return list;
	}

	private Map<String, DynamicResourceHelper> helpers() {
		Map<String, DynamicResourceHelper> m = helpers;
		return m != null ? m : initHelpers();
	}

	private synchronized Map<String, DynamicResourceHelper> initHelpers() {
		if (helpers != null)
			return helpers;
		Map<String, DynamicResourceHelper> map = new LinkedHashMap<>();
		Set<String> ids = new LinkedHashSet<>();
		try {
			for (String[] d : DYNAMIC) {
				DynamicResourceHelper h = (DynamicResourceHelper) Class.forName(d[1]).getDeclaredConstructor().newInstance();
				h.setModuleType(d[0], d[2] == null ? null : map.get(d[2]));
				map.put(d[0], h);
			}
			for (Field f : Class.forName(CONST_CLASS).getFields())
				if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof String)
					ids.add((String) f.get(null));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("The module's resource helpers cannot be set up", e);
		}
		DimensionHelper dim = new DimensionHelper(ctx.getBean("platform_dimensionmgr", IDimensionMgr.class));
		dim.setModuleType(DimensionHelper.TYPE, null);
		map.put(DimensionHelper.TYPE, dim);
		for (String bean : ctx.getBeanNamesForAnnotation(ResourcePath.class))
			ids.add(ctx.findAnnotationOnBean(bean, ResourcePath.class).value());
		for (String id : ids) {
			if (!id.matches("[A-Za-z]\\w*\\$\\d+\\$\\w+"))
				continue;
			String type = ResourceUtil.getMoudleType(id);
			map.computeIfAbsent(type, t -> {
				FunctionHelper f = new FunctionHelper();
				f.setModuleType(t, null);
				return f;
			});
			if (map.get(type) instanceof FunctionHelper)
				((FunctionHelper) map.get(type)).names.add(id.substring(type.length()));
		}
		return helpers = map;
	}

	/** The function resources of one type: a root node (empty name) and its named children. */
	private static class FunctionHelper extends DynamicResourceHelper {
		final Set<String> names = new LinkedHashSet<>();

		public ResourceId getResourceId(String resId) {
			String name = ResourceUtil.getStrResId(resId).getName();
			if (StrFunc.isNull(name))
				return getResId(getModuleType(), getModuleType(), null, null);
			return names.contains(name) ? getResId(getModuleType() + name, name, null, null) : null;
		}

		public ResourceId getResByName(String name) {
			return getResourceId(getModuleType() + StrFunc.null2blank(name));
		}

		public List<ResourceId> listResByParent(String name, ResourceTreeBound bound) {
			List<ResourceId> list = new ArrayList<>();
			if (StrFunc.isNull(name))
				for (String n : names)
					list.add(getResByName(n));
			return list;
		}

		public ResourceId getParentNode(ResourceId r) {
			return StrFunc.isNull(r.getName()) ? null : getResByName("");
		}

		public List<ResourceId> listChildren(ResourceId r, ResourceTreeBound bound) {
			return listResByParent(r.getName(), bound);
		}

		public Object getResourceObj(ResourceId r) {
			return null;
		}

		protected String getParentNameByRes(ResourceId r) {
			return StrFunc.isNull(r.getName()) ? null : "";
		}

		public String getCaption(ResourceId r) {
			return StrFunc.isNull(r.getName()) ? getModuleType() : r.getName();
		}

		public String getIcon(ResourceId r) {
			return null;
		}

		public String getOwner(ResourceId r) {
			return null;
		}
	}

	/** The code groups: DIM$1$ holds the groups DIM$1$<group>, each holds its codes DIM$1$<group>$<code>. */
	private static class DimensionHelper extends DynamicResourceHelper {
		static final String TYPE = "DIM$1$";
		private final IDimensionMgr mgr;

		DimensionHelper(IDimensionMgr mgr) {
			this.mgr = mgr;
		}

		public ResourceId getResourceId(String resId) {
			return getResByName(resId.substring(Math.min(TYPE.length(), resId.length())));
		}

		public ResourceId getResByName(String name) {
			if (StrFunc.isNull(name))
				return getResId(TYPE, "代码组", null, null);
			int i = name.indexOf('$');
			IDimension d = mgr.getDimension(i < 0 ? name : name.substring(0, i));
			if (d == null)
				return null;
			if (i < 0)
				return getResId(TYPE + name, name, null, null);
			IDimensionItem item = d.getTree().findDimensionItem(name.substring(i + 1), false);
			return item == null ? null : getResId(TYPE + name, item.getCaption(), null, null, item);
		}

		public List<ResourceId> listResByParent(String name, ResourceTreeBound bound) {
			List<ResourceId> list = new ArrayList<>();
			if (StrFunc.isNull(name))
				for (IDimensionDefine g : mgr.getDimensionDefines())
					list.add(getResByName(g.getName()));
			else if (name.indexOf('$') < 0 && mgr.getDimension(name) != null)
				for (IDimensionItem item : mgr.getDimension(name).getTree().listItems())
					list.add(getResId(TYPE + name + '$' + item.getRealId(), item.getCaption(), null, null, item));
			return list;
		}

		public List<ResourceId> listChildren(ResourceId r, ResourceTreeBound bound) {
			return listResByParent(r.getName(), bound);
		}

		public ResourceId getParentNode(ResourceId r) {
			String name = r.getName();
			return StrFunc.isNull(name) ? null : getResByName(name.indexOf('$') < 0 ? "" : name.substring(0, name.indexOf('$')));
		}

		public Object getResourceObj(ResourceId r) {
			String name = r.getName();
			IDimension d = name == null || name.indexOf('$') < 0 ? null : mgr.getDimension(name.substring(0, name.indexOf('$')));
			return d == null ? null : d.getTree().findDimensionItem(name.substring(name.indexOf('$') + 1), false);
		}

		protected String getParentNameByRes(ResourceId r) {
			return null;
		}

		public String getCaption(ResourceId r) {
			ResourceId live = getResourceId(r.getId());
			return live == null ? r.getName() : live.getCaption();
		}

		public String getIcon(ResourceId r) {
			return null;
		}

		public String getOwner(ResourceId r) {
			return null;
		}
	}
}
