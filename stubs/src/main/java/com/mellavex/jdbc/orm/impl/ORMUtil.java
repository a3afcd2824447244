// Stand-in for the platform's ORM helpers: value conversion, bean access and condition-to-SQL translation.
package com.mellavex.jdbc.orm.impl;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.util.StrFunc;

public class ORMUtil {
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd HH:mm:ss", "yyyyMMdd" };

	/** A Calendar from a Calendar, Date, Timestamp, millis or date text; null if empty or unparsable. */
	public static Calendar date2Calendar(Object v) {
		if (v == null || v instanceof Calendar)
			return (Calendar) v;
		Calendar c = Calendar.getInstance();
		if (v instanceof Date) {
			c.setTime((Date) v);
			return c;
		}
		if (v instanceof Number) {
			c.setTimeInMillis(((Number) v).longValue());
			return c;
		}
		String s = v.toString().trim();
		if (s.length() == 0)
			return null;
		if (s.matches("\\d{9,}")) {
			c.setTimeInMillis(Long.parseLong(s));
			return c;
		}
		for (String f : DATE_FORMATS) {
			SimpleDateFormat fmt = new SimpleDateFormat(f);
			fmt.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = fmt.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				c.setTime(d);
				return c;
			}
		}
		return null;
	}

	static boolean bool(Object v) {
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return ((Number) v).doubleValue() != 0;
		String s = String.valueOf(v).trim();
		return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("t")
				|| s.equalsIgnoreCase("on");
	}

	/**
	 * The value to store in the column of p: L as '1'/'0', P/D as Timestamp, I/N as numbers, others as text; text of a
	 * property with encryptType "{MD5}" as "{" + md5 hex + "}", unless already in that form.
	 */
	public static Object toDb(Property p, Object v) {
		if (v == null || (v instanceof String && ((String) v).length() == 0 && p.getType() != 'C' && p.getType() != 'M'))
			return null;
		switch (p.getType()) {
		case 'L':
			return bool(v) ? "1" : "0";
		case 'P': case 'D':
			Calendar c = date2Calendar(v);
			if (c == null)
				throw new ORMException("com.mellavex.jdbc.orm.ormutil.baddate", "{0}不是合法的日期：{1}", new Object[] { p.getName(), v });
			return new Timestamp(c.getTimeInMillis());
		case 'I':
			if (v instanceof Boolean)
				return (Boolean) v ? 1L : 0L;
			return v instanceof Number ? (Object) ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
		case 'N':
			return v instanceof Number ? v : new BigDecimal(v.toString().trim());
		case 'X': case 'B':
			return v;
		default:
			if (v instanceof String && "{MD5}".equals(p.getEncryptType()))
				return StrFunc.encryptPassword((String) v);
			if (v instanceof Boolean)
				return (Boolean) v ? "1" : "0";
			if (v instanceof Calendar || v instanceof Date)
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date2Calendar(v).getTime());
			return v.getClass().isArray() ? Arrays.toString((Object[]) v) : v.toString();
		}
	}

	/** A column value as the bean side expects it: L as Boolean, P/D as Calendar. */
	public static Object fromDb(Property p, Object v) {
		if (v == null)
			return null;
		if (p.getType() == 'L')
			return bool(v);
		if ((p.getType() == 'P' || p.getType() == 'D') && v instanceof Date)
			return date2Calendar(v);
		return v;
	}

	/** A ? parameter as bound: Boolean as '1'/'0' (logical columns are CHAR), Calendar and Date as Timestamp. */
	public static Object param(Object v) {
		if (v instanceof Boolean)
			return (Boolean) v ? "1" : "0";
		if (v instanceof Calendar)
			return new Timestamp(((Calendar) v).getTimeInMillis());
		if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp))
			return new Timestamp(((Date) v).getTime());
		if (v instanceof Character)
			return v.toString();
		return v;
	}

	public static void setParams(PreparedStatement ps, int from, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++)
			ps.setObject(from + i, param(params[i]));
	}

	/** Column i, with CLOBs read as text and BLOBs as bytes. */
	public static Object readColumn(ResultSet rs, int i) throws SQLException {
		Object o = rs.getObject(i);
		if (o instanceof Clob)
			return ((Clob) o).getSubString(1, (int) ((Clob) o).length());
		if (o instanceof Blob)
			return ((Blob) o).getBytes(1, (int) ((Blob) o).length());
		return o;
	}

	// ---- bean access: bean properties and fields by case-insensitive name, xN as element N of an array
	// property "xs", else the bean's extension values (getExtValues/setExtValue)

	private static final class Acc {
		Method get, set;
		Field field;

		Class<?> type() {
			return set != null ? set.getParameterTypes()[0] : get != null ? get.getReturnType() : field.getType();
		}
	}

	private static final Map<Class<?>, Map<String, Acc>> ACCS = new ConcurrentHashMap<>();
	private static final Pattern INDEXED = Pattern.compile("(.*?)(\\d+)");

	private static Map<String, Acc> accessors(Class<?> cls) {
		return ACCS.computeIfAbsent(cls, k -> {
			Map<String, Acc> m = new HashMap<>();
			for (Class<?> x = k; x != null && x != Object.class; x = x.getSuperclass())
				for (Field f : x.getDeclaredFields())
					if (!Modifier.isStatic(f.getModifiers())) {
						Acc a = m.computeIfAbsent(f.getName().toLowerCase(Locale.ROOT), n -> new Acc());
						if (a.field == null)
							a.field = f;
					}
			try {
				for (PropertyDescriptor pd : Introspector.getBeanInfo(k).getPropertyDescriptors()) {
					if (pd.getPropertyType() == null || pd.getName().equals("class"))
						continue;
					Acc a = m.computeIfAbsent(pd.getName().toLowerCase(Locale.ROOT), n -> new Acc());
					a.get = pd.getReadMethod();
					a.set = pd.getWriteMethod();
				}
			} catch (Exception e) {
				// fields only
			}
			m.values().removeIf(a -> a.get == null && a.set == null && a.field == null);
			return m;
		});
	}

	private static Acc acc(Object bean, String prop) {
		return accessors(bean.getClass()).get(prop.toLowerCase(Locale.ROOT));
	}

	private static Object read(Object bean, Acc a) throws Exception {
		if (a.get != null)
			return a.get.invoke(bean);
		a.field.setAccessible(true);
		return a.field.get(bean);
	}

	private static void write(Object bean, Acc a, Object v) throws Exception {
		v = convert(v, a.type());
		if (a.set != null)
			a.set.invoke(bean, v);
		else {
			a.field.setAccessible(true);
			a.field.set(bean, v);
		}
	}

	public static Object getValue(Object bean, String prop) {
		try {
			Acc a = acc(bean, prop);
			if (a != null && (a.get != null || a.field != null))
				return read(bean, a);
			Matcher mt = INDEXED.matcher(prop);
			Acc arr = mt.matches() ? acc(bean, mt.group(1) + "s") : null;
			if (arr != null && arr.type().isArray()) {
				Object v = read(bean, arr);
				int i = Integer.parseInt(mt.group(2));
				return v == null || i >= Array.getLength(v) ? null : Array.get(v, i);
			}
			Method ext = findMethod(bean.getClass(), "getExtValues");
			if (ext != null) {
				Map<?, ?> map = (Map<?, ?>) ext.invoke(bean);
				if (map != null)
					for (Map.Entry<?, ?> en : map.entrySet())
						if (prop.equalsIgnoreCase(String.valueOf(en.getKey())))
							return en.getValue();
			}
			return null;
		} catch (Exception e) {
			throw new ORMException("com.mellavex.jdbc.orm.ormutil.getfail", "读取属性{0}失败", new Object[] { prop });
		}
	}

	public static void setValue(Object bean, String prop, Object v) {
		try {
			Acc a = acc(bean, prop);
			if (a != null && (a.set != null || a.field != null)) {
				write(bean, a, v);
				return;
			}
			Matcher mt = INDEXED.matcher(prop);
			Acc arr = mt.matches() ? acc(bean, mt.group(1) + "s") : null;
			if (arr != null && arr.type().isArray()) {
				int i = Integer.parseInt(mt.group(2));
				Object[] old = (Object[]) read(bean, arr);
				Object[] na = new Object[Math.max(Math.max(10, i + 1), old == null ? 0 : old.length)];
				Arrays.fill(na, "-");
				if (old != null)
					System.arraycopy(old, 0, na, 0, old.length);
				na[i] = v == null ? "-" : v.toString();
				write(bean, arr, na);
				return;
			}
			Method ext = findMethod(bean.getClass(), "setExtValue", String.class, Object.class);
			if (ext != null)
				ext.invoke(bean, prop, v);
		} catch (ORMException e) {
			throw e;
		} catch (Exception e) {
			throw new ORMException("com.mellavex.jdbc.orm.ormutil.setfail", "设置属性{0}失败", new Object[] { prop });
		}
	}

	private static Method findMethod(Class<?> c, String name, Class<?>... types) {
		try {
			return c.getMethod(name, types);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** v converted to the type of a bean property. */
	static Object convert(Object v, Class<?> t) {
		if (t.isPrimitive() && v == null)
			return t == boolean.class ? false : t == char.class ? (Object) '\0' : convert(0, t);
		if (v == null || t.isInstance(v))
			return v;
		if (t == String.class)
			return v instanceof Calendar || v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date2Calendar(v).getTime())
					: v.toString();
		if (t == boolean.class || t == Boolean.class)
			return bool(v);
		if (Number.class.isAssignableFrom(t) || (t.isPrimitive() && t != char.class)) {
			BigDecimal d = v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO)
					: v.toString().trim().length() == 0 ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
			if (t == int.class || t == Integer.class)
				return d.intValue();
			if (t == long.class || t == Long.class)
				return d.longValue();
			if (t == double.class || t == Double.class)
				return d.doubleValue();
			if (t == float.class || t == Float.class)
				return d.floatValue();
			if (t == short.class || t == Short.class)
				return d.shortValue();
			if (t == byte.class || t == Byte.class)
				return d.byteValue();
			return t == BigInteger.class ? d.toBigInteger() : d;
		}
		if (Calendar.class.isAssignableFrom(t) || Date.class.isAssignableFrom(t)) {
			Calendar c = date2Calendar(v);
			if (c == null || Calendar.class.isAssignableFrom(t))
				return c;
			return t == Timestamp.class ? new Timestamp(c.getTimeInMillis())
					: t == java.sql.Date.class ? new java.sql.Date(c.getTimeInMillis()) : c.getTime();
		}
		if (t == char.class || t == Character.class)
			return v.toString().length() > 0 ? v.toString().charAt(0) : '\0';
		if (t.isEnum())
			for (Object o : t.getEnumConstants())
				if (o.toString().equalsIgnoreCase(v.toString()))
					return o;
		return v;
	}

	// ---- condition and sort translation

	private static final String KEYWORDS = ",AND,OR,NOT,LIKE,IN,IS,NULL,BETWEEN,ESCAPE,EXISTS,";
	private static final String STRFUNCS = ",LEFT,RIGHT,MID,SUBSTR,SUBSTRING,UPPER,LOWER,TRIM,LTRIM,RTRIM,NVL,CONCAT,";

	/** Tokens: 'str', number, identifier, ?, ( ) , and operators. */
	private static List<String> tokenize(String s) {
		List<String> t = new ArrayList<>();
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'' || c == '"') {
				StringBuilder sb = new StringBuilder("'");
				int j = i + 1;
				for (; j < n; j++) {
					char d = s.charAt(j);
					if (d == c && j + 1 < n && s.charAt(j + 1) == c) {
						sb.append(d == '\'' ? "''" : "\"");
						j++;
					} else if (d == c)
						break;
					else
						sb.append(d == '\'' ? "''" : String.valueOf(d));
				}
				t.add(sb.append('\'').toString());
				i = j + 1;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.'))
					j++;
				t.add(s.substring(i, j));
				i = j;
			} else if (Character.isLetter(c) || c == '_' || c == '$' || c == '@') {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_$@.".indexOf(s.charAt(j)) >= 0))
					j++;
				t.add(s.substring(i, j));
				i = j;
			} else {
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==") || two.equals("||")) {
					t.add(two);
					i += 2;
				} else {
					t.add(String.valueOf(c));
					i++;
				}
			}
		}
		return t;
	}

	private static boolean isIdent(String tok) {
		char c = tok.charAt(0);
		return Character.isLetter(c) || c == '_' || c == '$' || c == '@';
	}

	/** Translates a condition or value expression over property names into SQL over field names. */
	public static String toSql(EntityInfo<?> e, String text) {
		if (text == null || text.trim().length() == 0)
			return "";
		List<String> t = tokenize(text);
		return translate(e, t, 0, t.size());
	}

	private static boolean isStr(EntityInfo<?> e, List<String> t, int i, int to) {
		if (i < 0 || i >= to)
			return false;
		String tok = t.get(i);
		if (tok.startsWith("'"))
			return true;
		if (!isIdent(tok))
			return false;
		if (i + 1 < to && t.get(i + 1).equals("("))
			return STRFUNCS.contains("," + tok.toUpperCase(Locale.ROOT) + ",");
		Property p = e == null ? null : e.getPropertyIgoreCase(tok);
		return p != null && (p.getType() == 'C' || p.getType() == 'M' || p.getType() == 'L');
	}

	private static String translate(EntityInfo<?> e, List<String> t, int from, int to) {
		StringBuilder sb = new StringBuilder();
		int lastOperand = -1;
		for (int i = from; i < to; i++) {
			String tok = t.get(i);
			String out;
			if (isIdent(tok) && i + 1 < to && t.get(i + 1).equals("(")) {
				int close = i + 1, depth = 0;
				List<int[]> args = new ArrayList<>();
				int argStart = i + 2;
				for (; close < to; close++) {
					String x = t.get(close);
					if (x.equals("("))
						depth++;
					else if (x.equals(")") && --depth == 0)
						break;
					else if (x.equals(",") && depth == 1) {
						args.add(new int[] { argStart, close });
						argStart = close + 1;
					}
				}
				if (argStart < close)
					args.add(new int[] { argStart, close });
				List<String> a = new ArrayList<>();
				for (int[] r : args)
					a.add(translate(e, t, r[0], r[1]));
				String fn = tok.toUpperCase(Locale.ROOT);
				if (fn.equals("MID") && a.size() >= 2)
					out = "SUBSTRING(" + a.get(0) + ", (" + a.get(1) + ")+1" + (a.size() > 2 ? ", " + a.get(2) : "") + ")";
				else
					out = (fn.equals("NVL") ? "COALESCE" : fn.equals("LEN") ? "LENGTH" : fn) + "(" + String.join(", ", a) + ")";
				lastOperand = i;
				i = close;
			} else if (isIdent(tok)) {
				String up = tok.toUpperCase(Locale.ROOT);
				Property p = e == null ? null : e.getPropertyIgoreCase(tok);
				if (KEYWORDS.contains("," + up + ","))
					out = up;
				else if (up.equals("TRUE") || up.equals("FALSE"))
					out = up.equals("TRUE") ? "'1'" : "'0'";
				else
					out = p != null ? p.getFieldName() : tok;
				lastOperand = i;
			} else if (tok.equals("+")) {
				out = isStr(e, t, lastOperand, to) || isStr(e, t, i + 1, to) ? "||" : "+";
			} else {
				out = tok.equals("!=") ? "<>" : tok.equals("==") ? "=" : tok;
				if (tok.startsWith("'") || Character.isDigit(tok.charAt(0)) || tok.equals("?"))
					lastOperand = i;
			}
			if (sb.length() > 0 && !out.equals(",") && !out.equals(")") && sb.charAt(sb.length() - 1) != '(')
				sb.append(' ');
			sb.append(out);
		}
		return sb.toString();
	}

	/** " ORDER BY ..." from "prop=true,prop2=false" (true = descending), "prop [asc|desc]"; "" when none. */
	public static String orderBy(EntityInfo<?> e, String sort) {
		if (sort == null || sort.trim().length() == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String item : sort.split(",")) {
			String[] kv = item.trim().split("\\s*=\\s*|\\s+");
			Property p = kv[0].length() == 0 ? null : e.getPropertyIgoreCase(kv[0]);
			if (p == null)
				continue;
			boolean desc = kv.length > 1 && (kv[1].equalsIgnoreCase("true") || kv[1].equalsIgnoreCase("desc"));
			sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(p.getFieldName()).append(desc ? " DESC" : " ASC");
		}
		return sb.toString();
	}
}
