/*
 * Shows and saves a user's theme and portal settings. A page request, with no action or with
 * action skinlist, copies theme, portalurl and portaltype from the login's settings, plus the list
 * of available themes, into request attributes and forwards to the setskins view. A save request
 * writes all three values into a new UserSettings for the current user while holding a cluster
 * lock on the personal-settings resource, then logs the change.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.log.EperModuleOperationRegistory;
import com.mellavex.eacl.login.settings.UserSetService;
import com.mellavex.eacl.login.settings.UserSettings;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.log.LogService;
import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.ResourcePath;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.eweb.themes.ThemesConfig;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = { "/eacl/userset/styles" })
@ResourcePath(value = "EACL$9$style")
public class ActionUserStyle extends Action_Js {
	@Autowired
	private Cluster cluster;
	@Autowired
	private UserSetService userSet;
	@Autowired
	private LogService logservice;

	// Any other action goes to the inherited Action_Js handling. Exceptions from either path are
	// rethrown through ExceptionHandler as runtime exceptions.
	@Override
	public String execute(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String action = req.getParameter("action");

		try {
			if ((StrFunc.isNull(action)) || ("skinlist".equalsIgnoreCase(action)))
				return resoureForward(null, null, null, req, res);
	
			super.execute(req, res);
		} catch (Exception e) {
			ExceptionHandler.rethrowRuntimeException(e);
		}
		return null;
	}
	
	
	protected String resoureForward(String oper, String resourceid,
			Map<String, Object> parameters, HttpServletRequest req,
			HttpServletResponse res) {
		Login login = WebUtils.getLogin(req);
		UserSettings us = login.getUserSettings();
		String myskin = us.getProperty("theme");
		// Missing values become empty strings, so the view always receives a non-null attribute.
		myskin = StrFunc.isNull(myskin) ? "" : myskin;
		req.setAttribute("myskin",myskin);
		
		// All configured themes are serialized into one JSON string for the page.
		String themesStr = JsonUtils.toJSONString(ThemesConfig.getThemes());
		
		req.setAttribute("skins", themesStr);
		
		String portalurl = us.getProperty("portalurl");
		portalurl = StrFunc.isNull(portalurl) ? "" : portalurl;
		req.setAttribute("portalurl", portalurl);
		
		String portaltype = us.getProperty("portaltype");
		portaltype = StrFunc.isNull(portaltype) ? "" : portaltype;
		req.setAttribute("portaltype", portaltype);
		return this.getInputForward();
	}
	
	public String getInputForward() {
		return "/eacl/userset/setskins";
	}

	@Override
	protected String jsexecute(HttpServletRequest req, ClientResult result)
			throws Exception {
		String action = req.getParameter("action");
		// Only save does any work; other actions are ignored.
		if ("save".equalsIgnoreCase(action))
			saveTheme(req);
		return null;
	}

	private void saveTheme(HttpServletRequest req) throws Exception {
		long start = System.currentTimeMillis();
		Login login = WebUtils.getLogin(req);
		// A new UserSettings is filled here instead of the login's own. Missing theme and
		// portalurl values are stored as empty, while portaltype is stored exactly as received.
		UserSettings us = new UserSettings(login.getId());
		String theme = req.getParameter("theme");
		theme = StrFunc.isNull(theme) ? "" : theme;
		us.setProperty("theme", theme);
		
		String portalurl =  req.getParameter("portalurl");
		String portaltype = req.getParameter("portaltype");
		portalurl = StrFunc.isNull(portalurl) ? "" : portalurl;
		us.setProperty("portalurl", portalurl);
		us.setProperty("portaltype", portaltype);
        
		// 保存主题和门户，给个人设置上锁
        ResLockManager lockManager = cluster.getResLockManager();
		String desc = I18N.getString(
				"com.mellavex.eacl.action.actionuserstyle.savethemelockpersonal",
				"保存主题和门户给个人设置上锁");
	
		// id 是userid，不是机构用户的userid，是当前用户自己的userid
		lockManager.lock("EACL$9$personal", desc, login.getId());
		try {
			userSet.save(us);
		} finally {
			lockManager.unlock("EACL$9$personal", login.getId());
		}
		
		
		String caption = I18N.getString(
				"com.mellavex.eacl.action.actionuserstyle.changeskin", "个人换肤",
				I18N.getDefaultLocale(), null);
		// The log entry uses the same caption as description and detail, and its time span runs
		// from the start of this method until after the save.
		logservice.create().info().desc(caption).start(start)
				.end(System.currentTimeMillis())
				.op(EperModuleOperationRegistory.EperLogOperation.OP_EDITUSERSKIN).detail(caption).add();
	}
}
