// Stand-in for the platform's base of a helper that resolves the resources of one dynamic type (id prefix).
package com.mellavex.eres.helper;

import java.util.ArrayList;
import java.util.List;

import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceTreeBound;
import com.mellavex.eres.resource.DefaultResourceId;

public abstract class DynamicResourceHelper {
	private String moduleType;
	private DynamicResourceHelper parent;
	private final List<DynamicResourceHelper> childHelpers = new ArrayList<>();

	/** Set by the resource tree: this helper's id prefix and the helper whose nodes hold this type's top nodes. */
	public void setModuleType(String moduleType, DynamicResourceHelper parent) {
		this.moduleType = moduleType;
		this.parent = parent;
		if (parent != null)
			parent.childHelpers.add(this);
	}

	/** The id prefix module$type$ of this helper's resources. */
	public String getModuleType() {
		return moduleType;
	}

	/** The live resource of the id, or null when it does not exist. */
	public abstract ResourceId getResourceId(String resId);

	public abstract ResourceId getResByName(String name);

	/** This type's resources under the node of the parent type with that name. */
	public abstract List<ResourceId> listResByParent(String name, ResourceTreeBound bound);

	public abstract Object getResourceObj(ResourceId r);

	/** The name of r's parent node in the parent type, or null. */
	protected abstract String getParentNameByRes(ResourceId r);

	public abstract String getCaption(ResourceId r);

	public abstract String getIcon(ResourceId r);

	public abstract String getOwner(ResourceId r);

	public ResourceId getParentNode(ResourceId r) {
		String name = getParentNameByRes(r);
		return name == null || parent == null ? null : parent.getResourceId(parent.getModuleType() + name);
	}

	/** The resources that the helpers of the child types list under r. */
	public List<ResourceId> listChildren(ResourceId r, ResourceTreeBound bound) {
		List<ResourceId> list = new ArrayList<>();
		for (DynamicResourceHelper h : childHelpers) {
			List<ResourceId> l = h.listResByParent(r.getName(), bound);
			if (l != null)
				list.addAll(l);
		}
		return list;
	}

	protected ResourceId getResId(String id, String caption, String captionKey, String icon) {
		return getResId(id, caption, captionKey, icon, null);
	}

	/** A resource of this helper carrying its domain object (loaded on demand when obj is null). */
	protected DefaultResourceId getResId(String id, String caption, String captionKey, String icon, Object obj) {
		DefaultResourceId r = new DefaultResourceId(id, caption, captionKey, this);
		r.setIcon(icon);
		if (obj != null)
			r.setResourceObj(obj);
		return r;
	}
}
