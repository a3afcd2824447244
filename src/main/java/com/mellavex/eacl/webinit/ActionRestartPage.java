/*
 * Spring MVC controller for /eacl/restart that shows the restart view while WebUtils reports a
 * restart in progress, and otherwise redirects to index.html.
 */
package com.mellavex.eacl.webinit;

import com.mellavex.eacl.WebUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/eacl/restart")
@Controller
public class ActionRestartPage {

	@RequestMapping("")
	public String restart(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if(WebUtils.isRestarting()) {
			return "eacl/restart/restart";
		}
		//重启完成，服务已经正常，跳到主页
		res.sendRedirect(WebUtils.getContextPath(req) + "index.html");
		// Returning null tells Spring MVC that the redirect has already handled the response, so
		// no view is rendered.
		return null;
	}
}
