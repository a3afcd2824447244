// Stand-in for the platform's base class of beans with extension fields named case-insensitively.
package com.mellavex.util.reflect;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class ExtFieldNameIgnoreCase implements ExtProperties, Serializable {
	private static final long serialVersionUID = 1L;
	private TreeMap<String, Object> extValues = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	public ExtFieldNameIgnoreCase() {
	}

	public void setExtValue(String name, Object value) {
		extValues.put(name, value);
	}

	/** The live map (keys compared ignoring case); changes to it change this object. */
	public Map<String, Object> getExtValues() {
		return extValues;
	}

	/** The copy gets its own extension map. */
	@SuppressWarnings("unchecked")
	@Override
	protected Object clone() throws CloneNotSupportedException {
		ExtFieldNameIgnoreCase c = (ExtFieldNameIgnoreCase) super.clone();
		c.extValues = (TreeMap<String, Object>) extValues.clone();
		return c;
	}
}
