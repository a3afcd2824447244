/*
 * Servlet filter base that sends each HTTP request through a fixed series of checks, any of which
 * may answer the request itself and end the series. Plain static files and the root path are
 * handled first, then server readiness, then an existing login, then free-access URLs or login
 * from request parameters. Only requests left after all of these reach the subclass's
 * processInnerFilter. The later checks call a FilterLoginConfig bean taken from the Spring
 * context, so refreshContext must run before any request gets past the static-file test.
 */
package com.mellavex.eacl.web;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eweb.webinit.RefreshApplicationContextEvent;
import com.mellavex.util.StrFunc;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;

public abstract class AbstractLoginFilter implements Filter, RefreshApplicationContextEvent {

    public static final String SERVER_SETTINGPATH = "emainframe/setup.do";
    public static final String SERVER_MAINTENANCE = "esysmgr/maintenanceforward.do";

    /**
     * Assigned only in refreshContext, because init does nothing.
     */
    protected FilterLoginConfig filterLoginConfig;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void refreshContext(ApplicationContext context) {
        filterLoginConfig = context.getBean(FilterLoginConfig.class);
    }

    protected FilterLoginConfig getFilterLoginConfig() {
        return filterLoginConfig;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        String u = WebUtils.getRequestURI_withoutContextPath(req);

        // Each step returns true once it has forwarded, redirected or written the response, so
        // returning here keeps the request from being handled a second time.
        if (checkUrlExt(req, res, chain, u)) {
            return;
        }

        Login lg = WebUtils.getLogin(req);
        if (isLogined(req, res, chain, lg)) {
            return;
        }

        //预处理（免登录地址或参数自动登录）已处理请求时不再继续
        if (preFilter(req, res, chain, lg)) {
            return;
        }

        processInnerFilter(req, res, chain, lg);
    }

    @Override
    public void destroy() {
    }

    /**
     * Returns true when the request is finished. For example, /lib/app.js has a dot but none of
     * .do, .html or /resource/, so it goes straight down the chain. /a/page.html and
     * /resource/x.png go on to the later tests.
     */
    protected boolean checkUrlExt(HttpServletRequest req, HttpServletResponse res, FilterChain chain, String url)
            throws IOException, ServletException {
        //除了.do结尾之外没有设置为访问资源的
        if (url.indexOf(".") >= 0 && url.indexOf(".do") < 0 && url.indexOf(".html") < 0 && url.indexOf("/resource/") < 0) {
            //访问路径带有.js、.css等的，直接继续执行其他过滤器
            chain.doFilter(req, res);
            return true;
        }
        //空路径或根路径时跳转到/index.html
        if (StrFunc.isNull(url) || "/".equals(url)) {
            res.sendRedirect(WebUtils.getContextPath(req) + "index.html");
            return true;
        }
        // serverIsReady returns false after it has handled a server that is not ready or is
        // restarting, so the negation means the request is finished.
        return !filterLoginConfig.serverIsReady(req, res, chain, url);
    }

    protected boolean preFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain, Login login)
            throws IOException, ServletException {
        return filterLoginConfig.preFilter(req, res, chain, login);
    }

    protected boolean isLogined(HttpServletRequest req, HttpServletResponse res, FilterChain chain, Login login)
            throws IOException, ServletException {
        return filterLoginConfig.isLogined(req, res, chain, login);
    }

    /**
     * Reached only by requests that have no login and that no earlier step handled.
     */
    protected abstract void processInnerFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain, Login login)
            throws IOException, ServletException;
}
