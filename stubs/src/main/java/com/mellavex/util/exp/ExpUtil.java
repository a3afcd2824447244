// Stand-in for the platform's expression engine: value conversions used by formulas and their callers.
package com.mellavex.util.exp;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class ExpUtil {
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd" };

	private ExpUtil() {
	}

	public static long obj2long(Object o) {
		o = prim(o);
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o instanceof Calendar || o instanceof Date)
			return obj2date(o).getTimeInMillis();
		return (long) obj2double(o);
	}

	public static double obj2double(Object o) {
		o = prim(o);
		if (o == null || (o instanceof String && ((String) o).trim().isEmpty()))
			return 0;
		Double d = num(o);
		if (d == null)
			throw new ExpException("Not a number: " + o);
		return d;
	}

	public static boolean obj2bool(Object o) {
		o = prim(o);
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof Number)
			return ((Number) o).doubleValue() != 0;
		if (o instanceof String) {
			String s = ((String) o).trim();
			return "true".equalsIgnoreCase(s) || "1".equals(s);
		}
		return false;
	}

	/** Calendar from a Calendar, Date, millis or a "yyyy-MM-dd[ HH:mm:ss]" / "yyyyMMdd" string; null for null or "". */
	public static Calendar obj2date(Object o) {
		o = prim(o);
		if (o == null || (o instanceof String && ((String) o).trim().isEmpty()))
			return null;
		Calendar c = date(o);
		if (c == null && o instanceof Number) {
			c = Calendar.getInstance();
			c.setTimeInMillis(((Number) o).longValue());
		}
		if (c == null)
			throw new ExpException("Not a date: " + o);
		return c;
	}

	static Object prim(Object o) {
		return o instanceof ExpressionAccessable ? ((ExpressionAccessable) o)._e_x_p_getPrimitValue(o) : o;
	}

	static Double num(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Boolean)
			return (Boolean) o ? 1d : 0d;
		if (o instanceof String) {
			try {
				return Double.valueOf(((String) o).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	static Calendar date(Object o) {
		Calendar c = null;
		if (o instanceof Calendar)
			return (Calendar) o;
		if (o instanceof Date) {
			c = Calendar.getInstance();
			c.setTime((Date) o);
		} else if (o instanceof String) {
			String s = ((String) o).trim();
			for (String f : DATE_FORMATS) {
				ParsePosition pp = new ParsePosition(0);
				SimpleDateFormat sdf = new SimpleDateFormat(f);
				sdf.setLenient(false);
				Date d = sdf.parse(s, pp);
				if (d != null && pp.getIndex() == s.length()) {
					c = Calendar.getInstance();
					c.setTime(d);
					break;
				}
			}
		}
		return c;
	}

	static boolean isIntegral(Object o) {
		return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte || o instanceof Boolean;
	}

	/** Display text of a value: "" for null, dates as yyyy-MM-dd[ HH:mm:ss], whole doubles without ".0". */
	static String str(Object o) {
		o = prim(o);
		if (o == null)
			return "";
		if (o instanceof Calendar || o instanceof Date) {
			Calendar c = date(o);
			boolean time = c.get(Calendar.HOUR_OF_DAY) != 0 || c.get(Calendar.MINUTE) != 0 || c.get(Calendar.SECOND) != 0;
			return new SimpleDateFormat(time ? DATE_FORMATS[0] : DATE_FORMATS[1]).format(c.getTime());
		}
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return Long.toString((long) d);
		}
		return o.toString();
	}

	/** Compares two values: logical if either is logical, dates, numbers if both read as numbers, else text. null equals "" and sorts first. */
	static int compare(Object a, Object b) {
		a = prim(a);
		b = prim(b);
		if (a == null || b == null) {
			Object o = a == null ? b : a;
			if (o == null || "".equals(o))
				return 0;
			return a == null ? -1 : 1;
		}
		if (a instanceof Boolean || b instanceof Boolean)
			return Boolean.compare(obj2bool(a), obj2bool(b));
		if (a instanceof Calendar || a instanceof Date || b instanceof Calendar || b instanceof Date) {
			Calendar x = date(a), y = date(b);
			if (x != null && y != null)
				return x.compareTo(y);
		}
		if (a instanceof Number || b instanceof Number) {
			Double x = num(a), y = num(b);
			if (x != null && y != null)
				return Double.compare(x, y);
		}
		return str(a).compareTo(str(b));
	}

	/** Formats a date with an SQL-style pattern: YYYY YY MM DD HH24 HH MI SS Q; other characters are kept. */
	static String toChar(Object v, String fmt) {
		v = prim(v);
		if (v == null)
			return null;
		Calendar c = date(v);
		if (c == null || v instanceof String)
			return str(v);
		StringBuilder sb = new StringBuilder();
		String[][] map = { { "YYYY", "yyyy" }, { "YY", "yy" }, { "MM", "MM" }, { "DD", "dd" }, { "HH24", "HH" }, { "HH", "hh" }, { "MI", "mm" }, { "SS", "ss" } };
		String f = fmt.toUpperCase();
		outer: for (int i = 0; i < f.length();) {
			for (String[] m : map) {
				if (f.startsWith(m[0], i)) {
					sb.append(new SimpleDateFormat(m[1]).format(c.getTime()));
					i += m[0].length();
					continue outer;
				}
			}
			char ch = f.charAt(i++);
			sb.append(ch == 'Q' ? (char) ('1' + c.get(Calendar.MONTH) / 3) : fmt.charAt(i - 1));
		}
		return sb.toString();
	}
}
