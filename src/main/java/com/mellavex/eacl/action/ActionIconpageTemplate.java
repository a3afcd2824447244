/*
 * Base for icon-page actions: it decides which icon entries a user is shown and puts display
 * attributes taken from server configuration on the request.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.WebUtils;
import com.mellavex.ecore.server.ServerConfiguration;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eweb.action.ActionIconPage;
import com.mellavex.util.StrFunc;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ActionIconpageTemplate extends ActionIconPage{
	
	@Autowired
	private ServerConfiguration serConf;
	
	/**
	 * Returns true to exclude an entry. Entries without resid are kept. adminOper entries are
	 * excluded only for non-admins, with no permission check. Any other entry is excluded when the
	 * user lacks VIEW on its resid.
	 */
	protected boolean filter(HttpServletRequest req, JSONObject obj){
		Login login = WebUtils.getLogin(req);
		String resid = obj.optString("resid");
		if(StrFunc.isNull(resid)){
			return false;
		}
		PmChecker pm = WebUtils.getPmChecker(req);
		/**
		 * adminOper 判断管理员才能具备的功能
		 */
		boolean adminOper = obj.optBoolean("adminOper", false);
		if(adminOper) {
			//管理员下才展示
			return !login.isAdmin();
		}
		if(!pm.check(resid, ResourceOper.VIEW.getOperId())){
			return true;
		}
		return false;
	}
	
	protected void setAttribute(HttpServletRequest req) {
		// showVersion defaults to false when the parameter is absent, and companyname falls back
		// to an empty string.
		req.setAttribute("showVersion", StrFunc.parseBoolean(req.getParameter("showVersion"), false));
		req.setAttribute("copyright", serConf.getCopyright());
		req.setAttribute("companyname", serConf.getProperty("companyname", String.class, ""));
	}
}
