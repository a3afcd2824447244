// Stand-in for the platform's servlet helpers (eacl's WebUtils extends this class).
package com.mellavex.eweb.util;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.UrlPathHelper;

public class ServletFunc {
	private static final UrlPathHelper PATHS = new UrlPathHelper();

	/** The request bound to the current thread, or null outside a request. */
	public static HttpServletRequest getRequest() {
		RequestAttributes a = RequestContextHolder.getRequestAttributes();
		return a instanceof ServletRequestAttributes s ? s.getRequest() : null;
	}

	/** The context path ending with "/", e.g. "/" or "/app/". */
	public static String getContextPath(HttpServletRequest req) {
		return req.getContextPath() + "/";
	}

	/** The decoded request path after the context path, starting with "/", without ";jsessionid"-style parameters. */
	public static String getRequestURI_withoutContextPath(HttpServletRequest req) {
		return PATHS.getPathWithinApplication(req);
	}

	/** An XMLHttpRequest, or a request that asks for JSON. */
	public static boolean isAjaxRequest(HttpServletRequest req) {
		String accept = req.getHeader("Accept");
		return "XMLHttpRequest".equalsIgnoreCase(req.getHeader("X-Requested-With")) || accept != null && accept.contains("application/json");
	}

	public static Locale getLocale(HttpServletRequest req) {
		return RequestContextUtils.getLocale(req);
	}

	/** "?" and the query string, or null when the request has none. */
	public static String getQueryString(HttpServletRequest req) {
		String q = req.getQueryString();
		return q == null ? null : "?" + q;
	}

	/** The client's address as the connection shows it (behind a proxy set server.forward-headers-strategy). */
	public static String getRemoteAddress(HttpServletRequest req) {
		return req.getRemoteAddr();
	}

	/** Records e on the request; Action_Js then reports it as the action's error result. */
	public static void setException(HttpServletRequest req, Exception e) {
		req.setAttribute(RequestDispatcher.ERROR_EXCEPTION, e);
	}

	/** Clears status, headers and buffered output unless the response is already committed. */
	public static void resetResponse(HttpServletResponse res) {
		if (!res.isCommitted())
			res.reset();
	}

	/** Headers for a file download; charset and length are optional. */
	public static void setDownloadHeader(HttpServletResponse res, String contentType, String charset, Long length, String fileName) {
		res.setContentType(charset == null ? contentType : contentType + "; charset=" + charset);
		if (length != null)
			res.setContentLengthLong(length);
		String ascii = fileName.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_");
		res.setHeader("Content-Disposition", "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''"
				+ URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
	}

	public static void outJavascript(PrintWriter out, String script) {
		out.print("<script type=\"text/javascript\">" + script + "</script>");
		out.flush();
	}
}
