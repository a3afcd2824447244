// Stand-in for the platform's string helpers.
package com.mellavex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;


public final class StrFunc {
	private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";
	private static final String[] PARSE_FORMATS = { DATETIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd" };
	private static final Pattern ENCRYPTED = Pattern.compile("\\{[0-9a-fA-F]{32}\\}");

	private StrFunc() {
	}

	public static boolean isNull(String s) {
		return s == null || s.isEmpty();
	}

	/** null and "" count as equal. */
	public static boolean compareStr(String a, String b) {
		return null2blank(a).equals(null2blank(b));
	}

	public static boolean compareStrIgnoreCase(String a, String b) {
		return null2blank(a).equalsIgnoreCase(null2blank(b));
	}

	/** Compares text, but runs of digits by their numeric value ("a2" < "a10"). */
	public static int compareStrInt(String a, String b) {
		a = null2blank(a);
		b = null2blank(b);
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			char c1 = a.charAt(i), c2 = b.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int si = i, sj = j;
				while (i < a.length() && Character.isDigit(a.charAt(i)))
					i++;
				while (j < b.length() && Character.isDigit(b.charAt(j)))
					j++;
				String n1 = a.substring(si, i).replaceFirst("^0+(?=.)", ""), n2 = b.substring(sj, j).replaceFirst("^0+(?=.)", "");
				int r = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
				if (r != 0)
					return r;
			} else {
				if (c1 != c2)
					return c1 - c2;
				i++;
				j++;
			}
		}
		return (a.length() - i) - (b.length() - j);
	}

	public static boolean parseBoolean(Object v, boolean def) {
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return ((Number) v).doubleValue() != 0;
		String s = v == null ? null : v.toString().trim();
		if (isNull(s))
			return def;
		if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("on"))
			return true;
		if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n") || s.equalsIgnoreCase("off"))
			return false;
		return def;
	}

	public static int parseInt(Object v, int def) {
		if (v instanceof Number)
			return ((Number) v).intValue();
		return v == null ? def : (int) parseLong(v.toString(), def);
	}

	public static long parseLong(String v, long def) {
		if (v == null || (v = v.trim()).isEmpty())
			return def;
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(v);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	public static double parseDouble(String v, double def) {
		if (v == null || (v = v.trim()).isEmpty())
			return def;
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int str2int(String v, int def) {
		return parseInt(v, def);
	}

	public static long str2long(String v, long def) {
		return parseLong(v, def);
	}

	public static boolean str2boolean(String v) {
		return parseBoolean(v, false);
	}

	public static boolean isNotEmpty(Object o) {
		if (o == null)
			return false;
		if (o instanceof CharSequence)
			return ((CharSequence) o).length() > 0;
		if (o instanceof Collection)
			return !((Collection<?>) o).isEmpty();
		if (o instanceof Map)
			return !((Map<?, ?>) o).isEmpty();
		if (o.getClass().isArray())
			return java.lang.reflect.Array.getLength(o) > 0;
		return true;
	}

	public static String null2blank(String s) {
		return s == null ? "" : s;
	}

	public static String null2default(String s, String def) {
		return isNull(s) ? def : s;
	}

	public static String object2str(Object o) {
		if (o == null)
			return "";
		if (o instanceof Calendar)
			return date2str((Calendar) o, null);
		if (o instanceof Date)
			return formatDateTime((Date) o);
		return o.toString();
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase();
	}

	public static String trimAll(String s) {
		return s == null ? null : s.replaceAll("\\s+", "");
	}

	/** Empty array for null or "". */
	public static String[] splitByChar(String s, char sep) {
		if (isNull(s))
			return new String[0];
		List<String> r = new ArrayList<String>();
		int p = 0, i;
		while ((i = s.indexOf(sep, p)) >= 0) {
			r.add(s.substring(p, i));
			p = i + 1;
		}
		r.add(s.substring(p));
		return r.toArray(new String[r.size()]);
	}

	public static boolean startsWith(String s, String prefix) {
		return s != null && prefix != null && s.startsWith(prefix);
	}

	public static boolean startEndWith(String s, String start, String end) {
		return s != null && s.startsWith(null2blank(start)) && s.endsWith(null2blank(end))
				&& s.length() >= null2blank(start).length() + null2blank(end).length();
	}

	public static String ensureStartWith(String s, String prefix) {
		if (s == null)
			return prefix;
		return isNull(prefix) || s.startsWith(prefix) ? s : prefix + s;
	}

	public static String ensureNotStartWith(String s, String prefix) {
		return s != null && !isNull(prefix) && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
	}

	public static boolean isABC_xyz(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	public static String strOfchar(char c, int n) {
		StringBuilder sb = new StringBuilder(Math.max(n, 0));
		for (int i = 0; i < n; i++)
			sb.append(c);
		return sb.toString();
	}

	/** ASCII counts 1, any other char 2. */
	public static int strByteLength(String s) {
		if (s == null)
			return 0;
		int n = 0;
		for (int i = 0; i < s.length(); i++)
			n += s.charAt(i) < 0x80 ? 1 : 2;
		return n;
	}

	/** '*' any run, '?' one char, the rest literal; case-insensitive, for find(). */
	public static Pattern wildcard2RegexPattern(String text) {
		StringBuilder sb = new StringBuilder();
		StringBuilder lit = new StringBuilder();
		for (char c : null2blank(text).toCharArray()) {
			if (c == '*' || c == '?') {
				if (lit.length() > 0)
					sb.append(Pattern.quote(lit.toString()));
				lit.setLength(0);
				sb.append(c == '*' ? ".*" : ".");
			} else
				lit.append(c);
		}
		if (lit.length() > 0)
			sb.append(Pattern.quote(lit.toString()));
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	/** Decodes %XX (UTF-8 bytes) and %uXXXX escapes; '+' stays as is. */
	public static String unescapeURIComponent(String s) {
		if (s == null || s.indexOf('%') < 0)
			return s;
		StringBuilder sb = new StringBuilder();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%' && i + 1 < s.length() && (s.charAt(i + 1) == 'u' || s.charAt(i + 1) == 'U') && isHex(s, i + 2, 4)) {
				flush(bytes, sb);
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 6;
				continue;
			}
			if (c == '%' && isHex(s, i + 1, 2)) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 3;
				continue;
			}
			flush(bytes, sb);
			sb.append(c);
			i++;
		}
		flush(bytes, sb);
		return sb.toString();
	}

	private static boolean isHex(String s, int from, int n) {
		if (from + n > s.length())
			return false;
		for (int i = from; i < from + n; i++)
			if (Character.digit(s.charAt(i), 16) < 0)
				return false;
		return true;
	}

	private static void flush(java.io.ByteArrayOutputStream bytes, StringBuilder sb) {
		if (bytes.size() > 0) {
			sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			bytes.reset();
		}
	}

	public static String formatJsStr(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\r': sb.append("\\r"); break;
			case '\n': sb.append("\\n"); break;
			case '\t': sb.append("\\t"); break;
			case '<': sb.append("\\x3C"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String format2HtmlStr(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** "{" + md5 hex + "}"; a value already in that form is returned unchanged. */
	public static String encryptPassword(String pwd) {
		if (pwd != null && ENCRYPTED.matcher(pwd).matches())
			return pwd;
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(null2blank(pwd).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("{");
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.append('}').toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean comparePassword(String a, String b) {
		return encryptPassword(a).equalsIgnoreCase(encryptPassword(b));
	}

	public static String exception2str(Throwable e) {
		if (e == null)
			return "";
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/** The messages of e and its causes, one per line, without repeats. */
	public static String exceptionMsg2str(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String m = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
			if (sb.indexOf(m) < 0)
				sb.append(sb.length() > 0 ? "\n" : "").append(m);
		}
		return sb.toString();
	}

	public static String exception2DefaultLocalstr(Throwable e) {
		if (e == null)
			return "";
		String m = e.getLocalizedMessage();
		return e.getClass().getName() + (m == null ? "" : ": " + m) + (e.getCause() != null && e.getCause() != e ? "\n" + exceptionMsg2str(e.getCause()) : "");
	}

	public static String formatDateTime(Date d) {
		return d == null ? "" : new SimpleDateFormat(DATETIME).format(d);
	}

	public static String formatDateTime(long millis) {
		return formatDateTime(new Date(millis));
	}

	public static String formatNowDateTime() {
		return formatDateTime(new Date());
	}

	public static String formatDate(String pattern) {
		return formatDate(pattern, new Date());
	}

	public static String formatDate(String pattern, Date d) {
		return d == null ? "" : new SimpleDateFormat(pattern).format(d);
	}

	/** fmt null: "yyyy-MM-dd", or with the time when it is not midnight. */
	public static String date2str(Calendar c, String fmt) {
		if (c == null)
			return null;
		if (fmt == null)
			fmt = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0 ? "yyyy-MM-dd" : DATETIME;
		SimpleDateFormat f = new SimpleDateFormat(fmt);
		f.setTimeZone(c.getTimeZone());
		return f.format(c.getTime());
	}

	public static String double2str(Double d) {
		if (d == null)
			return "";
		if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
			return Long.toString(d.longValue());
		return java.math.BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	/** Decimal text, left-padded with zeros to at least minLen digits. */
	public static String long2str(long v, int minLen) {
		String s = Long.toString(Math.abs(v));
		while (s.length() < minLen)
			s = "0" + s;
		return v < 0 ? "-" + s : s;
	}

	public static Calendar parseCalendar(String s, Calendar def) {
		Date d = parseDate(s, null);
		if (d == null)
			return def;
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}

	public static Date parseDate(String s, Date def) {
		if (s == null || (s = s.trim()).isEmpty())
			return def;
		for (String p : PARSE_FORMATS) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length())
				return d;
		}
		return def;
	}
}
