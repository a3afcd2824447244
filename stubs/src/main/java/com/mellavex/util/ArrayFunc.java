// Stand-in for the platform's array and list helpers.
package com.mellavex.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ArrayFunc {
	private ArrayFunc() {
	}

	/** Joins the elements' text with sep; null elements become "". */
	public static String array2Str(Object[] a, String sep) {
		if (a == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			if (i > 0 && sep != null)
				sb.append(sep);
			if (a[i] != null)
				sb.append(a[i]);
		}
		return sb.toString();
	}

	public static String join(String[] a, String sep) {
		return array2Str(a, sep);
	}

	public static String list2Str(List<String> l, String sep) {
		return l == null ? null : array2Str(l.toArray(), sep);
	}

	public static String list2Str(List<String> l, char sep) {
		return list2Str(l, String.valueOf(sep));
	}

	/** Appends a's elements to target (a new list when null) and returns it. */
	public static <T> List<T> array2list(T[] a, List<T> target) {
		List<T> r = target != null ? target : new ArrayList<T>();
		if (a != null)
			for (T t : a)
				r.add(t);
		return r;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] list2array(List<T> l, Class<T> cls) {
		T[] r = (T[]) Array.newInstance(cls, l == null ? 0 : l.size());
		return l == null ? r : l.toArray(r);
	}

	/** The array's component type is the class of the first non-null element. */
	public static Object[] list2array(Collection<?> c) {
		Class<?> cls = Object.class;
		if (c != null)
			for (Object o : c)
				if (o != null) {
					cls = o.getClass();
					break;
				}
		Object[] r = (Object[]) Array.newInstance(cls, c == null ? 0 : c.size());
		return c == null ? r : c.toArray(r);
	}

	public static String[] array2stringArray(Object[] a) {
		if (a == null)
			return null;
		String[] r = new String[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i] == null ? null : a[i].toString();
		return r;
	}

	/** Index of v in a, or -1. */
	public static int find(Object[] a, String v) {
		if (a != null)
			for (int i = 0; i < a.length; i++)
				if (a[i] == null ? v == null : v != null && v.equals(a[i].toString()))
					return i;
		return -1;
	}

	/** Index of v in a from index start (negative = 0), or -1. */
	public static int find(String[] a, String v, boolean ignoreCase, int start) {
		if (a != null)
			for (int i = Math.max(start, 0); i < a.length; i++)
				if (a[i] == null ? v == null : v != null && (ignoreCase ? a[i].equalsIgnoreCase(v) : a[i].equals(v)))
					return i;
		return -1;
	}

	public static int hash(Object v, int h) {
		return 31 * h + (v == null ? 0 : v.hashCode());
	}
}
