// Stand-in for the platform's base controller: one Spring MVC handler that runs execute.
package com.mellavex.eweb.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;

public abstract class Action {
	/**
	 * Handles the subclass's class-level @RequestMapping path. The returned String is the view name; null means
	 * execute has written the response itself, in UTF-8 unless it names another charset.
	 */
	@RequestMapping
	public String handleRequest(HttpServletRequest req, HttpServletResponse res) throws Exception {
		res.setCharacterEncoding("UTF-8");
		return execute(req, res);
	}

	public abstract String execute(HttpServletRequest req, HttpServletResponse res) throws Exception;
}
