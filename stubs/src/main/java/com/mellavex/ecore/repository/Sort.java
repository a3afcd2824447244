// Stand-in for the platform's sort order.
package com.mellavex.ecore.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Sort implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Direction {
		ASC, DESC;

		/** Case-insensitive; anything but "desc" is ASC. */
		public static Direction fromString(String s) {
			return s != null && s.trim().equalsIgnoreCase("desc") ? DESC : ASC;
		}
	}

	private final List<String[]> orders = new ArrayList<>();

	public Sort() {
	}

	public Sort(Direction dir, String... properties) {
		for (String p : properties)
			addOrder(p, dir);
	}

	public static Sort create() {
		return new Sort();
	}

	public Sort addOrder(String property, Direction dir) {
		orders.add(new String[] { property, (dir == null ? Direction.ASC : dir).name() });
		return this;
	}

	void addAll(Sort s) {
		orders.addAll(s.orders);
	}

	/** The ORM sort string: "prop=true" for descending, "prop=false" for ascending, comma-separated. */
	public String toOrderByString() {
		StringBuilder sb = new StringBuilder();
		for (String[] o : orders)
			sb.append(sb.length() > 0 ? "," : "").append(o[0]).append('=').append(o[1].equals("DESC"));
		return sb.toString();
	}

	public String toString() {
		return toOrderByString();
	}

	public boolean equals(Object o) {
		return o instanceof Sort && toOrderByString().equals(((Sort) o).toOrderByString());
	}

	public int hashCode() {
		return toOrderByString().hashCode();
	}
}
