package com.mellavex.eacl.action;

import com.mellavex.ecore.server.ServerConfiguration;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;

public abstract class ActionTreepageTemplate {
	@Autowired
	private ServerConfiguration serConf;
	protected abstract String getPage(HttpServletRequest req);
	
	@RequestMapping
	public String toPage(HttpServletRequest req){
		String showVersion = req.getParameter("showVersion");
		// The raw parameter goes through SecurityFunc.checkBoolean before use, and a null result
		// is stored as an empty string.
		showVersion = SecurityFunc.checkBoolean(showVersion);
		req.setAttribute("showVersion", StrFunc.null2default(showVersion, ""));
		req.setAttribute("copyright", serConf.getCopyright());
		req.setAttribute("companyname",serConf.getProperty("companyname", String.class, ""));
		return getPage(req);
	}
}
