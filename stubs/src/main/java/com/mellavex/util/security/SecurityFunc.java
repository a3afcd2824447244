// Stand-in for the platform's request-parameter security checks.
package com.mellavex.util.security;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import com.mellavex.exception.IllegalParameterException;

/** Checks throw IllegalParameterException (an IllegalArgumentException); null passes every check. */
public final class SecurityFunc {
	/** Letters, digits and underscore. */
	public static final Pattern BI_IDENTIFIER = Pattern.compile("[A-Za-z0-9_]+");
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z0-9_\\-]+");
	private static final Pattern XSS = Pattern.compile("<\\s*/?\\s*(script|iframe|frame|frameset|object|embed|applet|svg|img|style|link|meta|base|form|body|input)\\b"
			+ "|<[^>]*\\bon[a-z]+\\s*=|(javascript|vbscript)\\s*:|\\bexpression\\s*\\(", Pattern.CASE_INSENSITIVE);
	/** SQL comment and injection shapes; "--" alone is the org tree's root parent id and passes. */
	private static final Pattern SQL = Pattern.compile("^(?!--$)(?s:.*)--|/\\*|\\*/|'\\s*(or|and|union|;|\\))|;\\s*(select|insert|update|delete|drop|truncate|alter|create|exec|execute|grant)\\b"
			+ "|\\bunion\\s+(all\\s+)?select\\b|\\b(drop|truncate|alter)\\s+table\\b|\\binsert\\s+into\\b|\\bdelete\\s+from\\b|\\bexec(ute)?\\s*\\(|\\bupdate\\s+\\w+\\s+set\\b",
			Pattern.CASE_INSENSITIVE);

	private SecurityFunc() {
	}

	private static String fail(String what, String v) {
		throw new IllegalParameterException(what + ": " + filter(v));
	}

	public static String checkXSSParam(String v) {
		return v != null && XSS.matcher(v).find() ? fail("illegal (XSS) parameter", v) : v;
	}

	public static String checkXSSParam(HttpServletRequest req, String paramName) {
		return checkXSSParam(req == null ? paramName : req.getParameter(paramName));
	}

	public static String checkXSSAndSQLParam(String v) {
		return checkSQLParam(checkXSSParam(v));
	}

	public static String checkSQLParam(String v) {
		return v != null && SQL.matcher(v).find() ? fail("illegal (SQL) parameter", v) : v;
	}

	/** Resource ids ("EACL$16$rolemgr") may not hold whitespace, quotes, angle brackets, ';' or '\'. */
	public static String checkResID(String v) {
		if (v != null)
			for (char c : v.toCharArray())
				if (c <= ' ' || "<>\"';\\".indexOf(c) >= 0)
					return fail("illegal resource id", v);
		return v;
	}

	/** The parameter (req given) or the value itself; letters, digits, '_' and '-' only. */
	public static String checkIdentifier(HttpServletRequest req, String nameOrValue) {
		String v = req == null ? nameOrValue : req.getParameter(nameOrValue);
		return v != null && !v.isEmpty() && !IDENTIFIER.matcher(v).matches() ? fail("illegal identifier", v) : v;
	}

	/** The parameter (req given) or the value itself; rejects CR/LF (header injection). */
	public static String checkHttpHeader(HttpServletRequest req, String nameOrValue) {
		String v = req == null ? nameOrValue : req.getParameter(nameOrValue);
		return v != null && (v.indexOf('\r') >= 0 || v.indexOf('\n') >= 0) ? fail("illegal header value", v) : v;
	}

	/** The text with line breaks turned into spaces, so one log entry stays one line. */
	public static String checkLogDesc(HttpServletRequest req, String text) {
		String v = req == null ? text : req.getParameter(text);
		return v == null ? null : v.replaceAll("[\\r\\n]+", " ");
	}

	/** Throws IllegalArgumentException when value (null as "") does not match p. */
	public static String checkParam(HttpServletRequest req, String value, Pattern p) {
		String v = req == null ? value : req.getParameter(value);
		if (!p.matcher(v == null ? "" : v).matches())
			fail("illegal parameter", v);
		return v;
	}

	/** v when it is "true" or "false" (any case), else null. */
	public static String checkBoolean(String v) {
		return "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v) ? v : null;
	}

	/** Removes angle brackets and control characters (tab kept); quotes stay, as callers parse JSON and formulas from it. */
	public static String filter(String v) {
		if (v == null)
			return null;
		StringBuilder sb = new StringBuilder(v.length());
		for (char c : v.toCharArray())
			if ((c >= ' ' || c == '\t') && c != '<' && c != '>')
				sb.append(c);
		return sb.toString();
	}

	/** filter(url), and "" for script URLs. */
	public static String filterUrl(String url) {
		String u = filter(url);
		return u != null && u.trim().toLowerCase().matches("^(javascript|vbscript|data)\\s*:.*") ? "" : u;
	}

	/** The first site-local (else any non-loopback) IPv4 address of an active interface; else the local host address. */
	public static String getAddress() {
		String other = null;
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en != null && en.hasMoreElements()) {
				NetworkInterface ni = en.nextElement();
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (Enumeration<InetAddress> as = ni.getInetAddresses(); as.hasMoreElements();) {
					InetAddress a = as.nextElement();
					if (a.getAddress().length != 4 || a.isLoopbackAddress())
						continue;
					if (a.isSiteLocalAddress())
						return a.getHostAddress();
					if (other == null)
						other = a.getHostAddress();
				}
			}
			return other != null ? other : InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}
}
