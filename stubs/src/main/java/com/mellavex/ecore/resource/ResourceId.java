// Stand-in for the platform's resource node: an id of the form module$type$name with caption, owner and tree links.
package com.mellavex.ecore.resource;

import java.util.List;
import java.util.Locale;

public interface ResourceId {
	String getId();

	String getModuleId();

	int getType();

	/** The part after module$type$, e.g. an org id; null for an id without it. */
	String getName();

	String getCaption();

	String getCaption(Locale locale);

	void setCaption(String caption);

	String getIcon();

	void setIcon(String icon);

	String getOwner();

	void setOwner(String owner);

	/** The backing domain object if it is of the given class, else null. */
	Object getResourceObj(Class<?> cls);

	void setResourceObj(Object obj);

	Object getProperty(String key);

	void setProperty(String key, Object value);

	/** Null at a root. */
	ResourceId getParentNode();

	/** Children, without those of the bound's filter types; none under a node of its leaf types. */
	List<ResourceId> listChildren(ResourceTreeBound bound);
}
