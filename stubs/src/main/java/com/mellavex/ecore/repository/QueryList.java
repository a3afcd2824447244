// Stand-in for the platform's list of properties to load.
package com.mellavex.ecore.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Property;

public class QueryList implements Serializable {
	private static final long serialVersionUID = 1L;
	private final List<String> names = new ArrayList<>();

	public QueryList(String... properties) {
		for (String p : properties)
			names.add(p);
	}

	/** The selected property names that the entity has. */
	public Collection<String> getProperties(EntityInfo<?> e) {
		List<String> l = new ArrayList<>();
		for (String n : names) {
			Property p = e.getPropertyIgoreCase(n);
			if (p != null)
				l.add(p.getName());
		}
		return l;
	}

	/** All property names except large-object ones (memo M, binary X/B). */
	public static Collection<String> getPropertiesWithoutBlob(EntityInfo<?> e) {
		List<String> l = new ArrayList<>();
		for (Property p : e.getProperties())
			if ("MXB".indexOf(p.getType()) < 0)
				l.add(p.getName());
		return l;
	}
}
