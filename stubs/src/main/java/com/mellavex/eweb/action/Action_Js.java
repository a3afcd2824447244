// Stand-in for the platform's AJAX controller base: runs jsexecute and writes its ClientResult.
package com.mellavex.eweb.action;

import com.mellavex.eweb.ClientResult;

import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestMapping;

/** Subclasses pick their operation from the request parameter "action" (or "cmd") themselves. */
public class Action_Js extends Action {
	private static final Logger log = LoggerFactory.getLogger(Action_Js.class);

	/**
	 * A non-null jsexecute result is the view to forward to. Otherwise the ClientResult is written; an exception,
	 * thrown or left by ServletFunc.setException, becomes its error result.
	 */
	public String execute(HttpServletRequest req, HttpServletResponse res) throws Exception {
		ClientResult result = ClientResult.getInstance(req, res);
		try {
			String fwd = jsexecute(req, res, result);
			if (fwd != null)
				return fwd;
			if (req.getAttribute(RequestDispatcher.ERROR_EXCEPTION) instanceof Throwable t)
				result.setResultException(t);
		} catch (Exception e) {
			log.error("{} failed: {}", req.getRequestURI(), e.toString(), e);
			result.setResultException(e);
		}
		result.writeTo(req, res);
		return null;
	}

	protected String jsexecute(HttpServletRequest req, HttpServletResponse res, ClientResult result) throws Exception {
		return jsexecute(req, result);
	}

	protected String jsexecute(HttpServletRequest req, ClientResult result) throws Exception {
		return null;
	}

	/** The main page: by default the view named like the class-level @RequestMapping path. */
	public String getInputForward() {
		RequestMapping m = AnnotatedElementUtils.findMergedAnnotation(ClassUtils.getUserClass(this), RequestMapping.class);
		return m == null || m.path().length == 0 ? null : m.path()[0];
	}

	/** Opens the resource: puts oper, resourceid and parameters into the request and returns the main page. */
	protected String resoureForward(String oper, String resourceid, Map<String, Object> parameters, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		if (oper != null)
			req.setAttribute("oper", oper);
		if (resourceid != null)
			req.setAttribute("resourceid", resourceid);
		if (parameters != null)
			parameters.forEach(req::setAttribute);
		return getInputForward();
	}
}
