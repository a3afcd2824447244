/*
 * A servlet login filter that signs a client in without a password when the client's IP address is
 * bound to a user. doFilter records the request's context path and local port, then hands over to
 * the parent filter, and processInnerFilter holds the free-access logic. If no user is bound to
 * the IP, Ajax requests get status 401 and all other requests are sent to the login page. Requests
 * to login.do are logged in and redirected to the configured home page, unless the session flag
 * "freeaccloginout" is "true". Any other request is logged in and passed down the chain.
 */
package com.mellavex.eacl.webinit;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.action.ActionLogin;
import com.mellavex.eacl.freeaccess.FreeAccessService;
import com.mellavex.eacl.login.LoginState;
import com.mellavex.eacl.web.AbstractLoginFilter;
import com.mellavex.ecore.server.ServerConfiguration;
import com.mellavex.ecore.server.ServerContextInfo;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

/**
 * 登录检测
 * 检测客户端ip是否为免登录用户。
 * 如果是，则自动登录。
 */
@Configuration
public class FilterLoginCheck extends AbstractLoginFilter {

	// 日志
	private static final Logger log = LoggerFactory.getLogger(FilterLoginCheck.class);

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		// The context path and port go into a shared singleton before the parent filter runs, so
		// code that builds server URLs sees the current request's values; each request overwrites
		// them.
		ServerContextInfo.getInstance().setContext(req.getContextPath());
		ServerContextInfo.getInstance().setPort(req.getLocalPort());
		super.doFilter(request, response, chain);
	}
	
	@Override
	protected void processInnerFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain, Login login) throws IOException, ServletException {
		
		// 得到免登录管理的业务逻辑类对象
		
		FreeAccessService freeAccMgr = SpringContextHolder.getBean(FreeAccessService.class);
		// 检测客户端是否是免登录用户绑定的ip
		String freeAccUserId = freeAccMgr.getUserIdByIp(login.getIp());
		// An empty result from the IP lookup means no free-access user is bound to this client, so
		// the request is never passed on from this branch.
		if (StrFunc.isNull(freeAccUserId)) {
			if (WebUtils.isAjaxRequest(req)) {
				// 未登录则返回状态码401，由前端统一处理重定向到首页
				res.setStatus(401);
			} else {
				ActionLogin.sendRedirectToLoginPage(req, res);					
			}
			return;
		}
		log.debug(I18N.getString("com.mellavex.eacl.web.filterlogincheck.getfreeaccuserid", "根据客户端ip：{0}，检测到匹配的免登录用户：{1}", new Object[] { login.getIp(), freeAccUserId }));

		// 得到request请求的相对路径，即请求相应的相对路径,
		String requestUri = WebUtils.getRequestURI_withoutContextPath(req);
		// 如果请求的是login.do，除非已注销免登录，否则免登录后直接跳转到首页
		if (requestUri.indexOf("/login.do") > -1) {
			// Only the exact string "true" skips the automatic login; a missing attribute or any
			// other value falls into the else branch.
			String freeaccloginout = (String) req.getSession().getAttribute("freeaccloginout");
			if ("true".equals(freeaccloginout) ) {
				chain.doFilter(req, res);
				return;
			}else{//免登录
				LoginState state = login.loginWithOutPwd(freeAccUserId);
				// Success is judged by login.isLogined(), not by the returned state, which only
				// feeds the warning text; on failure login.do still runs, so the normal login page
				// is served.
				if (!login.isLogined()) {
					log.warn(I18N.getString("com.mellavex.eacl.web.filterlogincheck.freeaccfail", "根据免登录用户:{0},登录服务器失败，原因：{1}", new Object[] { freeAccUserId, state.getDetail(false) }));
					chain.doFilter(req, res);
					return;
				}
				req.getSession().setAttribute("freeaccloginout", "false");
				// The target is the context path followed by the configured index path, e.g.
				// "/app" + "/index.do" gives "/app/index.do".
				res.sendRedirect(WebUtils.getContextPath(req) + sendRedirectIndexPage(req));
				return;
			}
		} else {
			// 使用免登录用户进行登录
			LoginState state = login.loginWithOutPwd(freeAccUserId);
			// For any other URI the login is attempted on each request that reaches this point;
			// after a success the flag is reset to "false".
			if (login.isLogined()) {
				req.getSession().setAttribute("freeaccloginout", "false");
				chain.doFilter(req, res);
			} else {
				log.warn(I18N.getString("com.mellavex.eacl.web.filterlogincheck.freeaccfail", "根据免登录用户:{0},登录服务器失败，原因：{1}", new Object[] { freeAccUserId, state.getDetail(false) }));
				ActionLogin.sendRedirectToLoginPage(req, res);
			}
		}
	}
	
	/**
	 * 根据配置，确定免登录，使用的首页是哪个
	 * @param req
	 * @return
	 */
	private String sendRedirectIndexPage(HttpServletRequest req){
		// The configuration bean is fetched from the Spring context on each call, and req is not
		// used.
		ServerConfiguration serverConfig = SpringContextHolder.getBean(ServerConfiguration.class);
		return serverConfig.getServerindex();	
	}
}
