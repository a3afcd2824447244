/*
 * Decides, per request, whether a login filter passes the request on, redirects it, logs a user in
 * from request parameters, or answers an ajax call with an error. The decisions use three URL
 * sets: free-access, setup and restart. The constructor fills these sets once from every
 * config/filterlogin.properties on the classpath, and the other methods only read them.
 * serverIsReady returns true only when the environment is ready and no restart is running;
 * otherwise it has already dealt with the request. preFilter returns true only after passing the
 * request down the chain. isLogined returns true for any logged-in user, even when it redirected
 * the request to the maintenance page.
 */
package com.mellavex.eacl.web;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.login.LoginState;
import com.mellavex.ecore.server.EsMaintenance;
import com.mellavex.ecore.server.ServerEnvironment;
import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.web.SecurityFilterConfig;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.ClassUtils;

/**
 * A Spring configuration bean whose three collaborators are optional: a missing env counts as not
 * ready, a missing esMaintenance as no maintenance, and a missing securityFilterConfig leaves ajax
 * errors with the full exception.
 */
@Configuration
public class FilterLoginConfig {

    @Autowired(required = false)
    private ServerEnvironment env;

    @Autowired(required = false)
    protected EsMaintenance esMaintenance;

    @Autowired(required = false)
    private SecurityFilterConfig securityFilterConfig;

    private final static Logger log = LoggerFactory.getLogger(FilterLoginConfig.class);

    /**
     * Read with getResources, so every jar or directory carrying this path adds its entries, and
     * entries from several files are merged.
     */
    private static final String FILTERLOGINPATH = "config/filterlogin.properties";

    //用于登录访问权限过滤的地址集合
    private HashSet<String> filterLogin = new HashSet<String>();

    /**
     * URLs that stay reachable while the server environment is not ready, so the setup pages can
     * load.
     */
    private HashSet<String> filterSetup = new HashSet<String>();

    /**
     * URLs that stay reachable while a restart is in progress.
     */
    private HashSet<String> filterRestart = new HashSet<String>();

    /**
     * Each properties file is loaded on its own, so a broken file is logged and skipped while the
     * others still load. Values are split on commas without trimming, so "a, b" stores " b", and
     * "a,,b" stores an empty entry that containAccessUrl matches against every URL.
     */
    public FilterLoginConfig() {
        try {
            Enumeration<URL> urls = ClassUtils.getDefaultClassLoader().getResources(FILTERLOGINPATH);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try {
                    Properties properties = PropertiesLoaderUtils
                            .loadProperties(new UrlResource(url));
                    String typefilter = properties.getProperty("filterlogin");
                    if (!StrFunc.isNull(typefilter)) {
                        filterLogin.addAll(Arrays.asList(typefilter.split(",")));//设置可访问url地址
                    }
                    String setupfilter = properties.getProperty("filtersetup");
                    if (!StrFunc.isNull(setupfilter)) {
                        filterSetup.addAll(Arrays.asList(setupfilter.split(",")));
                    }
                    String restartfilter = properties.getProperty("filterrestart");
                    if (!StrFunc.isNull(restartfilter)) {
                        filterRestart.addAll(Arrays.asList(restartfilter.split(",")));
                    }
                } catch (Exception e) {
                    log.warn("从{}加载配置文件出现异常：{}", url.getPath(), ExceptionUtils.getFullStackTrace(e));
                }
            }
        } catch (Exception e) {
            log.warn("从{}加载配置文件出现异常：{}", FILTERLOGINPATH, ExceptionUtils.getFullStackTrace(e));
        }
    }

    /**
     * Copies the set into a new list, so changes a caller makes to the list never reach
     * filterLogin; the order follows HashSet iteration.
     */
    public List<String> getFreeAccessUrl() {
        List<String> urls = new ArrayList<String>();
        urls.addAll(filterLogin);
        return urls;
    }

    /**
     * 判断是否满足免登录权限过滤规则<br>
     * 路径以地址开头时满足，以"."开头的地址（如.css）须在路径末尾<br>
     * url参数为""空字符串，url.startsWith("")返回true<br>
     * 当accessurls.contains("")且url为""时，也可满足判断条件<br>
     *
     * @param accessurls
     * @param url
     * @return
     */
    public boolean containAccessUrl(HashSet<String> accessurls, String url) {
        // An exact match returns before the linear scan over all entries.
        if (accessurls.contains(url)) {
            return true;
        }
        Iterator<String> it = accessurls.iterator();
        while (it.hasNext()) {
            String accessUrl = it.next();
            // The && binds before ||: a prefix entry "/eacl/login" accepts "/eacl/login.do", and a
            // suffix entry ".css" accepts "/x/a.css" through endsWith.
            if (url.startsWith(accessUrl) || accessUrl.startsWith(".") && url.endsWith(accessUrl)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsFreeAccess(String url, HttpServletRequest req) {
        // 1.该方法通过返回值来判断是否跳过后面的专业判断直接访问，
        // 即需要无条件放行的
        if (containAccessUrl(filterLogin, url)) {
            return true;
        }
        //微信未设置过参数，或者欲进行登录受权操作时，不过滤
        String wxAction = req.getParameter("action");
        // With the default URL, "/emobportal/weixin.do" with no action or with action=LOGIN
        // passes, while action=bind passes only if filterLogin lists it.
        if ("/emobportal/weixin.do".equals(url) && (StrFunc.isNull(wxAction) || "login".equalsIgnoreCase(wxAction))) {
            return true;
        }
        return false;
    }

    /**
     * 根据相关条件判断请求是否放行后继续执行
     *
     * @param accessurls
     * @param url
     * @param redirectUrl 不满足放行条件后，跳转url
     * @param req
     * @param res
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    protected void filterAccess(HashSet<String> accessurls, String url, String redirectUrl, HttpServletRequest req, HttpServletResponse res,
                                FilterChain chain) throws IOException, ServletException {
        if (containAccessUrl(accessurls, url)) {// 包含字符串为""时会包含任何字符串
            chain.doFilter(req, res);
        } else {
            //ajax请求无法跳转，重启中时设置HttpServletResponse响应码601，否则返回异常信息
            if (WebUtils.isAjaxRequest(req)) {
                // Ajax callers cannot follow a redirect, so they get a status code or an error
                // body instead.
                try {
                    //出现异常 表示服务器没有正常启动（或者注册码失效）。
                    if (WebUtils.isRestarting()) {
                        // During a restart the response is only the status 601, with no body.
                        res.setStatus(601);
                        return;
                    }
                    // Thrown on purpose so that the catch below reports it to the client through
                    // ClientResult.
                    ExceptionHandler.throwRuntimeException("com.mellavex.eacl.web.filterlogincheck.noserver","服务器未正常启动或注册码失效");

                } catch (Exception e) {
                    ClientResult result = ClientResult.getInstance(req, res);
                    result.setResultException(e);
                    try {
                        // When securityFilterConfig is present and excludes stack traces, only the
                        // localized message is sent, blank if it is null.
                        if (securityFilterConfig != null) {
                            if (securityFilterConfig.isIncludeStacktrace()) {
                                result.setResultException(e);
                            } else {
                                result.setResultError(StrFunc.null2blank(e.getLocalizedMessage()));
                            }
                        }
                        result.writeTo(req, res);
                    } catch (Exception e1) {
                        // A failure while writing the ajax result is only logged; the response may
                        // be left incomplete.
                        log.error(I18N.getString("com.mellavex.eacl.web.filterlogincheck.ajaxerror","处理ajax请求时出现异常"), e1);
                    }
                }
            } else {
                // Other requests are redirected to redirectUrl appended to the context path.
                res.sendRedirect(WebUtils.getContextPath(req) + redirectUrl);
            }
        }
    }

    public boolean serverIsReady(HttpServletRequest req, HttpServletResponse res, FilterChain chain, String url)
            throws IOException, ServletException {
        //服务器未就绪或重启中时，进行相关处理，跳转到重启页面或服务器设置页面,其他情况返回继续执行
        if (env == null || !env.isReady() || WebUtils.isRestarting()) {
            // The sets are matched against the URI without the context path, the same form
            // preFilter uses.
            String u = WebUtils.getRequestURI_withoutContextPath(req);
            // A restart takes precedence over setup, even when env is also not ready.
            if (WebUtils.isRestarting()) {
                // The restart page path is looked up through I18N, with the given path as the
                // default.
                filterAccess(filterRestart, u, I18N.getString("com.mellavex.eacl.web.filterloginconfig.restarthtml","erestart/eacl/restart/restart.html"), req, res, chain);
            } else {
                filterAccess(filterSetup, u, AbstractLoginFilter.SERVER_SETTINGPATH, req, res, chain);
            }
            // Returns false even when filterAccess passed the request down the chain, because the
            // request has already been handled in every branch.
            return false;
        }
        return true;
    }

    /**
     * 免登录验证，未登录时利用请求参数自动登录
     *
     * @param req   HttpServletRequest
     * @param login Login
     * @return boolean
     * @throws IOException
     * @throws ServletException
     */
    public boolean preFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain, Login login) throws IOException, ServletException {
        String u = WebUtils.getRequestURI_withoutContextPath(req);
        // 判断是否是免登陆模式
        boolean isFreelogin = StrFunc.parseBoolean(req.getAttribute("isFreelogin"), false);
        if (isFreelogin || containsFreeAccess(u, req)) {
            chain.doFilter(req, res);
            return true;
        } else {
            //如果没有登录，利用参数中的用户以及密码为用户自动登录
            if (!login.isLogined()) {
                //先读取 loginid,若为空 再读取 id
                String id = req.getParameter("loginid");
                // loginid wins over id; id is only read when loginid is missing or blank.
                if (StrFunc.isNull(id)) {
                    id = req.getParameter("id");
                }
                String pw = req.getParameter("pw");
                // The login needs a non-blank id, and the pw parameter must be present, though it
                // may be an empty string.
                if (!StrFunc.isNull(id) && pw != null) {
                    LoginState loginState = null;
                    try {
                        // 登录服务器
                        loginState = login.loginServer(id, pw);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // An exception leaves loginState null, which counts as a failure and logs an
                    // empty reason.
                    if (loginState == LoginState.STATE_SUC) {
                        chain.doFilter(req, res);
                        return true;
                    } else {
                        // The password is masked with asterisks in the log message.
                        log.warn(I18N.getString("com.mellavex.eacl.web.filterloginconfig.loginfail","根据用户:{0},密码：{1}登录服务器失败，原因：{2}", new Object[]{id, "******", loginState != null ? loginState.getDetail(false) : ""}));
                    }
                }
            }
        }

        // On false nothing has been written to the response, so the caller still has to answer the
        // request.
        return false;
    }

    /**
     * 判断是否登录，当为管理台状态为维护状态，仅仅可以进入维护页面
     *
     * @param req   HttpServletRequest
     * @param login Login
     * @return boolean
     * @throws IOException
     * @throws ServletException
     */
    public boolean isLogined(HttpServletRequest req, HttpServletResponse res, FilterChain chain, Login login) throws IOException, ServletException {
        // In maintenance mode only an admin whose org is null goes through unchecked; any other
        // user reaches only the maintenance page or free-access URLs.
        if (login.isLogined()) {
            if (esMaintenance != null && esMaintenance.isMaintenance()) {
                //管理员且组织为全量时，可以进入所有系统，直接跳过检查
                if (login.isAdmin() && login.getOrg() == null) {
                    chain.doFilter(req, res);
                } else {
                    String u = WebUtils.getRequestURI_withoutContextPath(req);
                    // indexOf accepts any URI that contains the maintenance path anywhere, not
                    // only one that starts with it.
                    if (u.indexOf(AbstractLoginFilter.SERVER_MAINTENANCE) < 0 && !containsFreeAccess(u, req)) {
                        //不是维护页面，并且该url不是免登录地址，直接返回到维护页面。
                        log.debug(I18N.getString("com.mellavex.eacl.web.filterlogincheck.maintenancestatus","系统当前状态为维护状态，当前登录者：{0}进入系统维护页面", new Object[]{login.getId()}));
                        res.sendRedirect(WebUtils.getContextPath(req) + AbstractLoginFilter.SERVER_MAINTENANCE);
                    } else {
                        //维护页面或免登录地址，直接放行
                        chain.doFilter(req, res);
                    }
                }
            } else {
                chain.doFilter(req, res);
            }
            // Returns true whether the request was passed on or redirected, since the response is
            // already handled in both cases.
            return true;
        }
        return false;
    }
}
