// Stand-in for the platform's resource node; tree links, caption, icon, owner and object come from its helper.
package com.mellavex.eres.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceTreeBound;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.eres.helper.DynamicResourceHelper;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

public class DefaultResourceId implements ResourceId {
	private final String id, moduleId, name;
	private final int type;
	private String caption, captionKey, icon, owner;
	private Object obj;
	private boolean objSet;
	private final Map<String, Object> props = new HashMap<>();
	private DynamicResourceHelper helper;

	/** Parses module$type$name; a resource made this way takes its helper from the resource tree when needed. */
	public DefaultResourceId(String resId) {
		int a = resId.indexOf('$'), b = a < 0 ? -1 : resId.indexOf('$', a + 1);
		id = resId;
		moduleId = a < 0 ? resId : resId.substring(0, a);
		type = b < 0 ? -1 : StrFunc.str2int(resId.substring(a + 1, b), -1);
		name = b < 0 ? null : resId.substring(b + 1);
	}

	public DefaultResourceId(String id, String caption, String captionI18nKey, DynamicResourceHelper helper) {
		this(id);
		this.caption = caption;
		this.captionKey = captionI18nKey;
		this.helper = helper;
	}

	private DynamicResourceHelper helper() {
		if (helper == null) {
			ResourceId r = ResourceUtil.getResource(id);
			if (r instanceof DefaultResourceId)
				helper = ((DefaultResourceId) r).helper;
		}
		return helper;
	}

	public String getId() {
		return id;
	}

	public String getModuleId() {
		return moduleId;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return getCaption(I18N.getDefaultLocale());
	}

	public String getCaption(Locale locale) {
		if (caption == null)
			return helper() == null ? null : helper.getCaption(this);
		return StrFunc.isNull(captionKey) ? caption : I18N.getString(captionKey, caption, locale, null);
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getIcon() {
		return icon != null || helper() == null ? icon : helper.getIcon(this);
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getOwner() {
		return owner != null || helper() == null ? owner : helper.getOwner(this);
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/** The object set on the resource, else the one its helper loads (once). */
	public Object getResourceObj(Class<?> cls) {
		if (!objSet && helper() != null)
			setResourceObj(helper.getResourceObj(this));
		return cls == null || cls.isInstance(obj) ? obj : null;
	}

	public void setResourceObj(Object obj) {
		this.obj = obj;
		objSet = true;
	}

	public Object getProperty(String key) {
		return props.get(key);
	}

	public void setProperty(String key, Object value) {
		props.put(key, value);
	}

	public ResourceId getParentNode() {
		return helper() == null ? null : helper.getParentNode(this);
	}

	public List<ResourceId> listChildren(ResourceTreeBound bound) {
		List<ResourceId> list = new ArrayList<>();
		if (bound == null)
			bound = new ResourceTreeBound();
		if (helper() == null || matches(bound.getLeafTypes(), id))
			return list;
		List<ResourceId> children = helper.listChildren(this, bound);
		if (children != null)
			for (ResourceId c : children)
				if (!matches(bound.getFilterTypes(), c.getId()))
					list.add(c);
		return list;
	}

	/** True when rid starts with one of the types, as the tree bound's leaf and filter types are matched. */
	public static boolean matches(String[] types, String rid) {
		if (types != null)
			for (String t : types)
				if (!StrFunc.isNull(t) && rid.startsWith(t.trim()))
					return true;
		return false;
	}
}
