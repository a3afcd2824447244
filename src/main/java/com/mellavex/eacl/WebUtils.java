/*
 * Static helpers over ServletFunc for the current HTTP request. They fetch the Login through
 * LoginService and cache permission checkers as request attributes, so each checker is built once
 * per request and login id. When getRequest returns null, every checker call builds a new one.
 * Theme lookup falls back from the user's setting to the server setting, then to the built-in
 * default.
 */
package com.mellavex.eacl;

import com.mellavex.eacl.login.LoginService;
import com.mellavex.eacl.permission.ExtendPmChecker;
import com.mellavex.eacl.permission.ExtendPmManager;
import com.mellavex.ecore.server.ServerConfiguration;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.eweb.web.RunTimeConfig;
import com.mellavex.util.StrFunc;

import javax.servlet.http.HttpServletRequest;

public class WebUtils extends ServletFunc {

	public static final String DEFAULT_THEME = "coolblue";
	public static final String THEME         = "theme";		//主题名称的键值
	
	public static boolean isRestarting() {
		return RunTimeConfig.isRestarting();
	}
	
	public static Login getLogin() {
		return getLogin(getRequest());
	}
	
	/**
	 * 获得系统登陆对象
	 * 
	 * @param request
	 * @return 系统登陆对象
	 */
	public static Login getLogin(HttpServletRequest request) {
		// The request is handed to LoginService, which decides which Login it maps to.
		return SpringContextHolder.getBean(LoginService.class).getLogin(request);
	}

	public static PmChecker getPmChecker(HttpServletRequest request) {
		Login login = WebUtils.getLogin(request);
		return getPmChecker(login);
	}

	public static PmChecker getPmChecker(Login login) {
		HttpServletRequest req = getRequest();
		if (req != null) {
			// The key is the prefix plus the login id; for example, id u1 maps to
			// esen_pmchecker_u1, so two logins in one request get separate checkers.
			PmChecker pmchecker = (PmChecker)req.getAttribute("esen_pmchecker_" + login.getId());
			if(pmchecker == null) {
				pmchecker = SpringContextHolder.getBean(PmFactory.class).createPmChecker(login);
				req.setAttribute("esen_pmchecker_" + login.getId(), pmchecker);
			}
			return pmchecker;
		} else {
			return SpringContextHolder.getBean(PmFactory.class).createPmChecker(login);
		}
	}

	public static DataLevelPmChecker getDataPmChecker(Login lg) {
		HttpServletRequest req = getRequest();
		if (req != null) {
			// Kept under its own prefix, so the data-level checker never collides with the plain
			// checker for the same login.
			DataLevelPmChecker pmchecker = (DataLevelPmChecker)req.getAttribute("esen_datapmchecker_" + lg.getId());
			if(pmchecker == null) {
				pmchecker = SpringContextHolder.getBean(PmFactory.class).getDataPmChecker(lg);
				req.setAttribute("esen_datapmchecker_" + lg.getId(), pmchecker);
			}
			return pmchecker;
		} else {
			return SpringContextHolder.getBean(PmFactory.class).getDataPmChecker(lg);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T getExtendPmChecker(Login lg, String operator, Class<? extends ExtendPmChecker> clazz) {
		HttpServletRequest req = getRequest();
		if (req != null) {
			// Also keyed by operator; for example, operator read and id u1 give
			// esen_pmoperchecker_read_u1. The unchecked cast means a wrong T surfaces as a
			// ClassCastException at the caller.
			T pmchecker = (T)req.getAttribute("esen_pmoperchecker_" + operator + "_" + lg.getId());
			if(pmchecker == null) {
				pmchecker = (T)SpringContextHolder.getBean(ExtendPmManager.class).getExpOperPermissionByOper(operator).createPmChecker(lg);
				req.setAttribute("esen_pmoperchecker_" + operator + "_" + lg.getId(), pmchecker);
			}
			return pmchecker;
		} else {
			return (T)SpringContextHolder.getBean(ExtendPmManager.class).getExpOperPermissionByOper(operator).createPmChecker(lg);
		}
	}

	/**
	 * 获取安装配置的主题名称
	 * 
	 * @return 主题名称
	 */
	public static final String getTheme() {
		String theme = SpringContextHolder.getBean(ServerConfiguration.class).getTheme();
		// Falls back to coolblue when StrFunc.isNull reports the configured theme as null.
		return StrFunc.isNull(theme) ? DEFAULT_THEME : theme;
	}

	public static final String getUserTheme(HttpServletRequest req) {
		Login login = WebUtils.getLogin(req);
		return getUserTheme(login);
	}

	/**
	 * 获取当前用户的主题名称,入参login为null时获取安装包中的默认主题名称
	 * 
	 * @param login
	 *            当前登录对象
	 * @return 主题名称，EACL存入的theme名称
	 */
	public static final String getUserTheme(Login login) {
		String theme = null;
		// The user setting is read only for a logged-in login; a null login, or a theme that
		// StrFunc.isNull reports as null, falls through to getTheme.
		if(login != null && login.isLogined()) {
			theme = login.getUserSettings().getProperty(THEME);
		}
		if(StrFunc.isNull(theme)) {
			theme = getTheme();
		}
		return theme;
	}


	public static final Login makeAdminUserLogin() {
		return SpringContextHolder.getBean(LoginService.class).makeAdminUserLogin();
	}
	
	public static final String getOrgid(Login lg) {
		// Returns null when the login has no organisation; lg itself must not be null.
		return lg.getOrg() == null ? null : lg.getOrg().getOrgid();	
	}

}
