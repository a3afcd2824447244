/*
 * A servlet filter that lets a request sign in without a password by carrying an "esentoken" token
 * and an "esensign" signature, read from a header or a request parameter. refreshContext fills the
 * service fields, and it must run before any token request reaches doFilter. Requests without a
 * token pass through untouched. With a token, the decoded signature must match the token and the
 * request URL, and the token must be valid. A type 1 token logs in its own user. A type 2 token
 * logs in the user named in the signature, unless the URL is on the app's free-login list. Each
 * success writes an info entry to the token log. Each failure writes an error entry; non-GET
 * requests then get a JSON error body and stop, while GET requests continue down the chain.
 */
package com.mellavex.eacl.webinit;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.api.token.InterfaceUrl;
import com.mellavex.eacl.api.token.TokenLog;
import com.mellavex.eacl.api.token.TokenLogService;
import com.mellavex.eacl.log.token.ETokenModuleOperationRegistry;
import com.mellavex.eacl.token.InterfaceUrlSetsConfig;
import com.mellavex.eacl.token.SecretKeyService;
import com.mellavex.eacl.token.TokenService;
import com.mellavex.eacl.token.TokenSignService;
import com.mellavex.eacl.token.business.TokenState;
import com.mellavex.eacl.token.entity.SecretKeyEntity;
import com.mellavex.eacl.token.entity.TokenEntity;
import com.mellavex.ecore.log.Operation;
import com.mellavex.eweb.result.RestResultInfo;
import com.mellavex.eweb.webinit.RefreshApplicationContextEvent;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * token方式免登录过滤器
 *
 */
@Configuration
public class FilterTokenCheck implements Filter, RefreshApplicationContextEvent {
	//日志记录
	
    public static final Logger logger =  LoggerFactory.getLogger(FilterTokenCheck.class);

    /**
     * token增删改查服务.
     */
    private TokenService tokenService;

    /**
     * Looks up a third-party application's key entry by its appid.
     */
    private SecretKeyService secretKeyService;

    /**
     * Resolves the interface ids in an app's free-login list to URLs.
     */
    private InterfaceUrlSetsConfig freeLoginSets;
    
    /**
     * Creates and stores the token log entries written by logInfo and logError.
     */
    private TokenLogService logService;
    
    /**
     * Decodes the esensign value into its comma-separated fields.
     */
    private TokenSignService tokenSignService;

    /**
     * 初始化方法.
     *
     * @exception ServletException
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * All five fields stay null until this runs, and checkTokenParams dereferences them, so the
     * context must be refreshed before tokens are checked.
     */
    @Override
	public void refreshContext(ApplicationContext context) {
    	tokenService = context.getBean(TokenService.class);
    	secretKeyService = context.getBean(SecretKeyService.class);
    	freeLoginSets = context.getBean(InterfaceUrlSetsConfig.class);
    	logService = context.getBean(TokenLogService.class);
    	tokenSignService = context.getBean(TokenSignService.class);
    	
	}

    /**
     * 过滤的方法.
     *
     * @param request  request
     * @param response response
     * @param chain    FilterChain
     * @throws IOException      IO
     * @throws ServletException ServletException
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    	// Taken before any checks, so every log entry records when handling of this request began.
    	long start = System.currentTimeMillis();
        //token进行单点登录校验
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        String requrl = WebUtils.getRequestURI_withoutContextPath(req);
        // The error page is passed on without any token check, so it stays reachable even when the
        // token is bad.
        if (StrFunc.compareStr(requrl, "/eweb/error.do")) {
			chain.doFilter(request, response);
			return;
		}

        // getParam reads the header first and falls back to the request parameter.
        String esentoken = getParam(req, "esentoken");
        try {
			checkTokenValid(req, res, requrl, esentoken, start);
		} catch (Exception e) {
			String descFail = I18N.getString("com.mellavex.eacl.webinit.filtertokencheck.tokenaccessfail","携带令牌token免密访问系统失败。",I18N.getDefaultLocale(), null);
			String detailFail = I18N.getString("com.mellavex.eacl.webinit.filtertokencheck.tokenaccessfaildetail","携带令牌token免密访问系统失败，原因如下：{0}",I18N.getDefaultLocale(), new Object[]{StrFunc.exception2DefaultLocalstr(e)});
			// The error entry gets a null token and a null exception; the exception text goes into
			// the detail message instead.
			logError(start, ETokenModuleOperationRegistry.ETokenOperation.OP_USETOKEN, descFail, detailFail, null, requrl, null);
			//非GET请求直接输出异常信息，不再继续执行后续过滤器
			String method = req.getMethod();
			// Only non-GET requests end here with the error body. A failed GET falls through to
			// chain.doFilter with whatever login the session already had.
			if(!StrFunc.compareStr(method, RequestMethod.GET.name())){
				res.setContentType("text/plain; charset=UTF-8");
				RestResultInfo<ObjectNode> obj = new RestResultInfo<>();
				obj.setException(e);
				response.getWriter().write(obj.toJSONString());
				return ;
			}
		}
        // Reached both after a successful check and after a failed GET request.
        chain.doFilter(request, response);
    }
    
    protected void checkTokenValid(HttpServletRequest req, HttpServletResponse res, String requrl, String esentoken, long start) throws Exception{
    	// With no token, nothing is checked or logged, and the request continues as it is.
    	if(StrFunc.isNull(esentoken)){
            return;
        }

    	String esensign = getParam(req, "esensign");
        if(StrFunc.isNull(esensign)){
        	// A token without a signature is rejected; the exception is handled by the catch in
        	// doFilter.
        	ExceptionHandler.throwRuntimeException("com.mellavex.eacl.webinit.filtertokencheck.noesensignparam", "没有esensign参数，无法正常使用esentoken免密访问。");
        }
        
        checkTokenParams(req, requrl, esentoken, esensign, start);
    }

	protected void checkTokenParams(HttpServletRequest req, String requrl, String esentoken, String sign, long start)
			throws Exception {
		String decodeSign = this.tokenSignService.decodeSign(sign);
        // The decoded signature is split on commas into the token, a URL fragment and, for type 2,
        // a user id. For example, "abc,/report,u1" gives "abc", "/report" and "u1". A value with
        // no comma is rejected.
        String[] arr = decodeSign.split(",");
        if(arr.length == 1){
        	ExceptionHandler.throwRuntimeException("com.mellavex.eacl.webinit.filtertokencheck.esensigniserror", "esensign参数有误，无法正常使用esentoken免密访问。");
        }
        
        String detoken = arr[0];
        String deurl = arr[1];
        String userid = "";
        
        // The token must equal the decoded one exactly, and the request URL need only contain the
        // decoded fragment. For example, "/report/show.do" contains "/report" and is accepted.
        if(StrFunc.compareStr(esentoken, detoken) && requrl.indexOf(deurl) != -1){
            // Validation is done with the second argument true, and any state other than STATE_SUC
            // is raised with its own key and message.
            TokenState tokenState = tokenService.checkTokenValid(esentoken, true);
            if(tokenState!=TokenState.STATE_SUC){
               ExceptionHandler.throwRuntimeException(tokenState.getKey(), tokenState.getMessage());
            }
            TokenEntity tokenEntity = (TokenEntity) this.tokenService.find(esentoken);
            Login login = WebUtils.getLogin(req);
            int type = tokenEntity.getType();
            //1为系统内token
            if(type == 1){
            	userid = tokenEntity.getUserid();
            	// If the session is already logged in as the same user, the method returns early.
            	// This skips the log entry and the singleReq attribute.
            	if(login.isLogined() && StrFunc.compareStr(userid, login.getId())){
                	return;
                }
            	login.loginWithOutPwd(userid);

                if (!login.isLogined()) {
                    ExceptionHandler.throwRuntimeException("com.mellavex.eacl.webinit.filtertokencheck.loginusernouse", "使用系统用户[{0}]登录失败，请检查系统用户是否可用。", new Object[]{userid});
                }
                
                //日志记录
                String desc = I18N.getString("com.mellavex.eacl.webinit.filtertokencheck.usertokenaccess","系统内携带令牌token免密访问系统",I18N.getDefaultLocale(), null);
                String detail = I18N.getString("com.mellavex.eacl.webinit.filtertokencheck.sysuserusertokenaccessdetail", "系统内用户名[{0}]使用令牌token进行免密访问。",I18N.getDefaultLocale(),  new Object[]{userid});
                logInfo(start, ETokenModuleOperationRegistry.ETokenOperation.OP_USESYSTOKEN, desc, detail, esentoken, requrl);
            }else if(type == 2){
            	//2为第三方系统token
            	String targetUserid = arr[2];
            	String appid = tokenEntity.getAppid();
            	userid = getParam(req, "userid");
            	if(StrFunc.isNull(userid) || (!StrFunc.compareStr(targetUserid, userid))){
            		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.webinit.filtertokencheck.thirdsysuseriderror", "第三方系统没有携带userid参数或与签名用户不一致，免密访问失败。");
            	}
                SecretKeyEntity secretKeyEntity = (SecretKeyEntity) secretKeyService.find(appid);
                if(secretKeyEntity==null){
                	ExceptionHandler.throwRuntimeException("com.mellavex.eacl.webinit.filtertokencheck.thirdappidnoexistnouser", "第三方系统账号[{0}]不存在，无法正常使用该账号进行免密访问。", new Object[]{appid});
                }
                // The free-login list holds interface ids. Each id is resolved to a URL, and the
                // first one contained in the request URL marks the request "isFreelogin" and skips
                // the login. For example, with ids "a,b" where "b" maps to "/api/data", the
                // request "/api/data/list.do" matches at "b". The log entry is written either way.
                String freeLoginUrls = secretKeyEntity.getFreeLoginUrls();
                boolean needLogin = true;
                if(!StrFunc.isNull(freeLoginUrls)){
                	String[] ids = freeLoginUrls.split(",");
                	
                	int len = ids.length;
                	for(int x=0; x<len; x++){
                		String id = ids[x];
                		InterfaceUrl interfaceUrlById = freeLoginSets.getInterfaceUrlById(id);
                		String interfaceUrl = interfaceUrlById.getUrl();
                		if(requrl.indexOf(interfaceUrl) != -1){
                			req.setAttribute("isFreelogin", true);
                			needLogin = false;
                			break;
                		}
                	}
                }
            	
            	if(needLogin){
            		login.loginWithOutPwd(targetUserid);
                	if (!login.isLogined()) {
                        // The message uses the userid parameter, which at this point equals
                        // targetUserid because of the earlier check.
                        ExceptionHandler.throwRuntimeException("com.mellavex.eacl.webinit.filtertokencheck.loginusernouse","使用系统用户[{0}]登录失败，请检查系统用户是否可用。", new Object[]{userid});
                    }
            	}
                
                //日志记录
                String desc= I18N.getString("com.mellavex.eacl.webinit.filtertokencheck.gaintokenaccess","第三方携带令牌token免密访问系统",I18N.getDefaultLocale(), null);
                String detail = I18N.getString("com.mellavex.eacl.webinit.filtertokencheck.thirdgaintokenaccessdetail","第三方系统账号[{0}]获取令牌token使用用户名[{1}]进行免密访问。",I18N.getDefaultLocale(),new Object[]{appid,targetUserid});
                logInfo(start, ETokenModuleOperationRegistry.ETokenOperation.OP_USETHIRDTOKEN, desc, detail, esentoken, requrl);
            }
            //标记本次请求是否为不需要会话的单次请求
			boolean needSession = tokenEntity.isNeedSession();
            req.setAttribute("singleReq", !needSession);
        }
        else{
        	// Reached when the token differs from the signed one or the URL lacks the signed
        	// fragment.
        	ExceptionHandler.throwRuntimeException("com.mellavex.eacl.webinit.filtertokencheck.thirdsystokenorsignerror", "第三方系统携带的esensign有误，无法正常免密访问。");
        }
	}
    
    private String getParam(HttpServletRequest req, String param){
    	String value = req.getHeader(param);
    	// The parameter is read only when the header is missing or empty.
    	if(StrFunc.isNull(value)){
    		value = req.getParameter(param);
    	}
    	return value;
    }

    /**
     * 销毁的方法.
     */
    @Override
    public void destroy() {

    }
    
    /**
     * Builds an info-level entry from the interface path, token, start time, operation,
     * description and detail, then adds it through the log object.
     */
    protected void logInfo(long start,Operation oper,String desc,String detail,String esenToken,String interfacePath){
    	TokenLog tokenLog = this.logService.createTokenLog();
    	tokenLog = tokenLog.interfacePath(interfacePath).token(esenToken);
    	tokenLog.info().start(start).op(oper).desc(desc).detail(detail).end();
    	tokenLog.add();
    }
    
    /**
     * Same as logInfo but at error level, and it also attaches the given exception, which doFilter
     * passes as null.
     */
    protected void logError(long start,Operation oper,String desc,String detail,String esenToken,String interfacePath,Exception e){
    	TokenLog tokenLog = this.logService.createTokenLog();
    	tokenLog = tokenLog.interfacePath(interfacePath).token(esenToken);
    	tokenLog.error().start(start).op(oper).desc(desc).detail(detail).exception(e).end();
    	tokenLog.add();
    }
}
