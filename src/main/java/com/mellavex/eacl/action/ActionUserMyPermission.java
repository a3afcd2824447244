/*
 * Renders the current user's permission page at /eacl/userset/mypermission. The page is reachable
 * both as a plain request mapping and as a resource forward for its resource path. Both entry
 * points share toPage, which puts the admin flag and login id into the request.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eweb.ResourceForward;
import com.mellavex.eweb.ResourcePath;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/eacl/userset/mypermission")
@ResourcePath("EACL$9$permission")
public class ActionUserMyPermission {
	@Autowired
	private PmService pmService;
	
	private String toPage(HttpServletRequest req){
		Login login = WebUtils.getLogin(req);
		req.setAttribute("isAdmin", login.isAdmin());
		req.setAttribute("id", login.getId());
		return "/eacl/userset/permission";
	}
	
	@RequestMapping
	protected String forwardPage(HttpServletRequest req){
		return toPage(req);
	}
	
	@ResourceForward
	public String forwardResource(HttpServletRequest req){
		return toPage(req);
	}

}
