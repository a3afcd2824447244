/*
 * Exposes HTTP endpoints under /api/eacl/token for issuing, signing, refreshing, checking and
 * invalidating access tokens, and returns each outcome as a RestResultInfo carrying a small JSON
 * object. Each handler reads request parameters through SecurityFunc.checkXSSParam and delegates
 * the real work to TokenService or TokenSignService. Most handlers record the start time first and
 * write a TokenLog entry through logInfo or logError, so the log can cover the whole call; getSign
 * and checkToken write no log. Failures inside a handler's try block are caught and turned into an
 * exception-bearing result rather than an HTTP error.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.api.token.TokenLog;
import com.mellavex.eacl.api.token.TokenLogService;
import com.mellavex.eacl.log.token.ETokenModuleOperationRegistry;
import com.mellavex.eacl.token.TokenService;
import com.mellavex.eacl.token.TokenSignService;
import com.mellavex.eacl.token.business.TokenState;
import com.mellavex.eacl.token.entity.TokenEntity;
import com.mellavex.ecore.log.Operation;
import com.mellavex.eweb.result.RestResultInfo;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * token的Action
 */
@Controller
@RequestMapping("/api/eacl/token")
public class ActionApiToken{


	/**
	 * Issues, finds, refreshes, checks and invalidates token entities; every handler except
	 * getSign's signing step goes through it.
	 */
	@Autowired
	private TokenService tokenService;
	/**
	 * Creates the TokenLog builders that logInfo and logError fill and store.
	 */
	@Autowired
	private TokenLogService logService;
	/**
	 * Produces the esensign value from a token id and url, with a userid added for type 2 tokens.
	 */
	@Autowired
	private TokenSignService tokenSignService;

	/**
	 * 通过其他系统的appid和appsecret获取token的接口
	 */
	@RequestMapping(value="/getTokenByKey")
	@ResponseBody
	public RestResultInfo<ObjectNode> getTokenBykey(HttpServletRequest req,HttpServletResponse res){
		// Captured before any work so the log entry written on success or failure can span the
		// whole request.
		long start = System.currentTimeMillis();
		RestResultInfo<ObjectNode> obj = new RestResultInfo<ObjectNode>();
		TokenEntity tokenEntity = null;
		String appid = "";
		try{
			// Only a null appid is rejected here; an empty appsecret is still passed on, and the
			// token service decides whether it matches.
			appid = SecurityFunc.checkXSSParam(req, "appid");
			if(StrFunc.isNull(appid)){
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionapitoken.appidisnull", "通过第三方的账号和秘钥获取令牌token信息失败，原因：appid参数为空。");
			}
			String appsecret = SecurityFunc.checkXSSParam(req, "appsecret");
			// needSession defaults to false when the parameter is absent; the value goes to the
			// token service unchanged.
			boolean needSession = StrFunc.parseBoolean(req.getParameter("needSession"), false);
			tokenEntity = tokenService.getTokenBySecretKey(appid,appsecret, needSession);
		}catch (Exception e) {
			// Texts are resolved in the default locale, not the caller's, so log entries stay in
			// one language. Unlike the other handlers, this path sets no message on the result,
			// only the exception.
			String desc = I18N.getString("com.mellavex.eacl.action.actionapitoken.thridgaintokenfail", "通过第三方的账号和秘钥获取令牌token信息失败",I18N.getDefaultLocale(),null);
			String detail = I18N.getString("com.mellavex.eacl.action.actionapitoken.thridgaintokenfaildetail", "通过第三方的账号和秘钥获取令牌token信息失败，原因如下：{0}",I18N.getDefaultLocale(),new Object[]{StrFunc.exception2DefaultLocalstr(e)});
            // A failed attempt has no token yet, so the token id is logged as null.
            logError(start, ETokenModuleOperationRegistry.ETokenOperation.OP_GETTHIRDTOKEN, desc, detail, null, null, null);
			obj.setException(e);
			return obj;
		}
		// Reached only when the try block finished without an exception; tokenEntity is then the
		// value the service returned.
		String esenToken = tokenEntity.getId();
		String refreshToken = tokenEntity.getRefreshToken();
		obj.setOk();
		ObjectNode node = JsonUtils.createObj();
		// The response carries both the access token id and the refresh token that refreshToken
		// later accepts.
		node.put("esentoken", esenToken);
		node.put("refreshToken", refreshToken);
		obj.setData(node);
		
		String desc =I18N.getString("com.mellavex.eacl.action.actionapitoken.thirdgaintokenaccess", "第三方系统获取令牌token",I18N.getDefaultLocale(),null);
		// The success log records the caller's appid, not a user id from the entity.
		String detail = I18N.getString("com.mellavex.eacl.action.actionapitoken.thirdgaintokenaccessdetail", "第三方系统用户名[{0}]获取令牌token成功。",I18N.getDefaultLocale(), new Object[]{appid});
        logInfo(start, ETokenModuleOperationRegistry.ETokenOperation.OP_GETTHIRDTOKEN, desc, detail, esenToken,null);		
		return obj;
		
	}
	
	
	
	
	/**
	 * 通过用户名和密码获取token
	 */
	@RequestMapping(value="/getTokenByUser")
	@ResponseBody
	public RestResultInfo<ObjectNode> getTokenByUser(HttpServletRequest req,HttpServletResponse res){
		long start =  System.currentTimeMillis();
		RestResultInfo<ObjectNode> obj = new RestResultInfo<ObjectNode>();
		TokenEntity tokenEntity = null;
		try {
			String userid = SecurityFunc.checkXSSParam(req, "userid");
			if(StrFunc.isNull(userid)){
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionapitoken.userisnull", "通过当前用户名和密码获取令牌token信息失败，原因：userid参数为空。");
			}
			// longTime and maxTimes are passed to parseLong with fallbacks of 1 and 10; the
			// service receives them unchanged.
			long longTime =  StrFunc.parseLong(req.getParameter("longTime"), 1);
			long maxTimes = StrFunc.parseLong(req.getParameter("maxTimes"), 10);
			boolean needSession = StrFunc.parseBoolean(req.getParameter("needSession"), false);
			String pwd = SecurityFunc.checkXSSParam(req, "pwd");
			tokenEntity = tokenService.getTokenByUser(userid,pwd, longTime, maxTimes, needSession);
		}catch(Exception e){
			String desc = I18N.getString("com.mellavex.eacl.action.actionapitoken.userpwdgaintokenfail", "通过用户名和密码获取令牌token失败",I18N.getDefaultLocale(),null);
			String detail = I18N.getString("com.mellavex.eacl.action.actionapitoken.userpwdgaintokenfaildetail", "通过用户名和密码获取令牌token信息失败，原因如下：{0}",I18N.getDefaultLocale(),new Object[]{StrFunc.exception2DefaultLocalstr(e)});
            logError(start, ETokenModuleOperationRegistry.ETokenOperation.OP_GETSYSTOKEN, desc, detail, null, null, null);
			obj.setException(e);
			// The localized failure summary replaces whatever message setException may have set,
			// so it must come after setException.
			obj.setMessage(desc);
			return obj;
		}

		String esenToken = tokenEntity.getId();
		String refreshToken = tokenEntity.getRefreshToken();
		obj.setOk();
		ObjectNode node = JsonUtils.createObj();
		obj.setMessage(I18N.getString("com.mellavex.eacl.action.actionapitoken.usergaintokenmsg", "获取令牌token信息成功"));
		node.put("esentoken", esenToken);
		node.put("refreshToken", refreshToken);
		obj.setData(node);
		String desc =  I18N.getString("com.mellavex.eacl.action.actionapitoken.usergaintoken", "通过用户名和密码获取令牌token。",I18N.getDefaultLocale(),null);
		// The user id is taken from the issued entity rather than the request parameter, so the
		// log shows the account the service resolved.
		String detail =  I18N.getString("com.mellavex.eacl.action.actionapitoken.sysusergaintokendetail", "系统用户名[{0}]获取令牌token成功。",I18N.getDefaultLocale(),new Object[]{tokenEntity.getUserid()});
        logInfo(start, ETokenModuleOperationRegistry.ETokenOperation.OP_GETSYSTOKEN, desc, detail, esenToken,null);
		return obj;
	}
	
	/**
	 * 通过当前登录信息获取token及签名
	 */
	@RequestMapping(value="/getTokenByLogin")
	@ResponseBody
	public RestResultInfo<ObjectNode> getTokenByLogin(HttpServletRequest req,HttpServletResponse res){
		long start = System.currentTimeMillis();
		// These parameter reads sit outside the try block, so an exception from them leaves the
		// method directly and is neither logged nor wrapped in the result.
		Login login = WebUtils.getLogin(req);
		long longTime =  StrFunc.parseLong(req.getParameter("longTime"), 1);
		long maxTimes = StrFunc.parseLong(req.getParameter("maxTimes"), 10);
		boolean needSession = StrFunc.parseBoolean(req.getParameter("needSession"), false);
		String url = SecurityFunc.checkXSSParam(req, "url");
		RestResultInfo<ObjectNode> obj = new RestResultInfo<ObjectNode>();
		TokenEntity tokenEntity = null;
		try {
			// The url is checked before the login state because it is needed to build the
			// signature returned with the token.
			if(StrFunc.isNull(url)){
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionapitoken.nourlparamfail", "通过当前登录信息获取令牌token信息失败，原因：签名中的url不存在，无法正常获取token。");
			}
			if(!login.isLogined()){
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionapitoken.nologingaintokenfail", "通过当前登录信息获取令牌token失败，原因：没有当前登录信息，无法正常获取token。");
				// Reached only if throwRuntimeException returns normally; the result is then
				// returned without data or ok status.
				return obj;
			}
			// The inner try wraps any service or signing failure in a runtime exception with its
			// own message key; the outer catch then logs and reports that wrapped exception.
			try {
				tokenEntity = tokenService.getTokenByLogin(longTime, maxTimes, needSession);
				String esenToken = tokenEntity.getId();
				String refreshToken = tokenEntity.getRefreshToken();
				// The signature binds the new token id to the requested url, so callers get token
				// and signature in one round trip.
				String esenSign = tokenSignService.encodeSign(esenToken, url);
				String desc =  I18N.getString("com.mellavex.eacl.action.actionapitoken.logingaintoken", "通过当前登录信息获取令牌token",I18N.getDefaultLocale(),null);
				String detail =  I18N.getString("com.mellavex.eacl.action.actionapitoken.syslogingaintokendetail", "通过系统当前登录用户名[{0}]获取令牌token成功。",I18N.getDefaultLocale(),new Object[]{tokenEntity.getUserid()});
				// The success log is written before the result is filled, so an exception while
				// building the result would be logged as a failure after a success entry.
				logInfo(start, ETokenModuleOperationRegistry.ETokenOperation.OP_GETSYSTOKEN, desc, detail, tokenEntity.getId(), null);
				obj.setOk();
				obj.setMessage(I18N.getString("com.mellavex.eacl.action.actionapitoken.syslogingaintokenmsg", "通过当前登录信息获取令牌token成功"));
				ObjectNode node = JsonUtils.createObj();
				node.put("esentoken", esenToken);
				node.put("refreshToken", refreshToken);
				node.put("esensign", esenSign);
				obj.setData(node);
			}catch(Exception e) {
				ExceptionHandler.rethrowRuntimeException(e,"com.mellavex.eacl.action.actionapitoken.syslogingaintokenfail", "通过当前登录信息获取令牌token失败。");
			}
		}catch(Exception e){
			String desc = I18N.getString("com.mellavex.eacl.action.actionapitoken.syslogingaintokenfail", "通过当前登录信息获取令牌token失败。",I18N.getDefaultLocale(),null);
			String detail = I18N.getString("com.mellavex.eacl.action.actionapitoken.syslogingaintokenfaildetail", "通过当前登录信息获取令牌token失败，原因如下：{0}",I18N.getDefaultLocale(),new Object[]{StrFunc.exception2DefaultLocalstr(e)});
            logError(start, ETokenModuleOperationRegistry.ETokenOperation.OP_GETSYSTOKEN, desc, detail, null, null, null);
			obj.setException(e);
			obj.setMessage(desc);
			return obj;
		}
		return obj;
	}
	
	/**
	 * 签名接口
	 */
	@RequestMapping(value="/getSign",method=RequestMethod.POST)
	@ResponseBody
	public RestResultInfo<ObjectNode> getSign(HttpServletRequest req,HttpServletResponse res){
		RestResultInfo<ObjectNode> obj = new RestResultInfo<ObjectNode>();
		try {
			String esentoken = SecurityFunc.checkXSSParam(req, "token");
			if(StrFunc.isNull(esentoken)){
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionapitoken.tokenisnull", "token参数不能为空！");
			}
			String url = SecurityFunc.checkXSSParam(req, "url");
			if(StrFunc.isNull(url)){
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionapitoken.urlisnull", "url参数不能为空！");
			}
			// The token must already exist; signing never creates one.
			TokenEntity tokenEntity = tokenService.find(esentoken);
			if(tokenEntity==null){
				ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionapitoken.esentokennoexist", "esentoken参数不存在，无法正常获取签名。");
			}
			int type = tokenEntity.getType();
			String esenSign = "";
			// Type 2 tokens also need a userid from the request, which goes into the signature;
			// any other type is signed from token and url alone.
			if(2== type){//签名生成
				String userid = SecurityFunc.checkXSSParam(req, "userid");
				if(StrFunc.isNull(userid)){
					ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionapitoken.useridnoexist", "第三方系统userid参数不存在，无法正常获取签名。");
				}
				esenSign = tokenSignService.encodeSign(esentoken, url,userid);
			}else{
				esenSign = tokenSignService.encodeSign(esentoken, url);
			}
			obj.setOk();
			obj.setMessage(I18N.getString("com.mellavex.eacl.action.actionapitoken.gainsignsuccess", "获取签名成功。"));
			ObjectNode node = JsonUtils.createObj();
			node.put("esensign", esenSign);
			// The submitted token is echoed back so the caller can pair it with the signature.
			node.put("esentoken", esentoken);
			obj.setData(node);
		} catch (Exception e) {
			obj.setException(e);
			obj.setMessage(I18N.getString("com.mellavex.eacl.action.actionapitoken.gainsignfail", "获取签名失败。"));
		}
		return obj;
	}
	
	/**
	 * 刷新令牌接口
	 */
	@RequestMapping(value="/refreshToken")
	@ResponseBody
	public RestResultInfo<ObjectNode> refreshToken(HttpServletRequest req){
		long start =  System.currentTimeMillis();
		RestResultInfo<ObjectNode> obj = new RestResultInfo<ObjectNode>();
		// There is no null check; an absent refreshToken is passed to the service, and whatever
		// exception it raises becomes the failure result.
		String refreshToken = SecurityFunc.checkXSSParam(req, "refreshToken");
		try {
			TokenEntity tokenEntity = tokenService.refreshToken(refreshToken);
			String esentoken = tokenEntity.getId();
			String desc = I18N.getString("com.mellavex.eacl.action.actionapitoken.refreshtokendesc", "使用refreshToken刷新令牌token",I18N.getDefaultLocale(),null);
			String detail = I18N.getString("com.mellavex.eacl.action.actionapitoken.refreshtokendetail", "使用refreshToken刷新令牌token[{0}]成功。",I18N.getDefaultLocale(),new Object[]{esentoken});
			logInfo(start, ETokenModuleOperationRegistry.ETokenOperation.OP_REFRESHTOKEN, desc, detail, esentoken,null);
			obj.setOk();
			obj.setMessage(I18N.getString("com.mellavex.eacl.action.actionapitoken.refreshtokensuccess", "刷新令牌token成功。"));
			ObjectNode node = JsonUtils.createObj();
			node.put("esentoken", esentoken);
			// The response echoes the refresh token from the request, not one read from the
			// returned entity, while esentoken comes from the entity.
			node.put("refreshToken", refreshToken);
			obj.setData(node);
		} catch (Exception e) {
			String desc = I18N.getString("com.mellavex.eacl.action.actionapitoken.refreshtokendescfail", "使用refreshToken刷新令牌token失败",I18N.getDefaultLocale(),null);
			String detail = I18N.getString("com.mellavex.eacl.action.actionapitoken.refreshtokendetailfail", "使用refreshToken刷新令牌token失败，原因如下：{0}",I18N.getDefaultLocale(),new Object[]{StrFunc.exception2DefaultLocalstr(e)});
            logError(start, ETokenModuleOperationRegistry.ETokenOperation.OP_REFRESHTOKEN, desc, detail, null, null, null);
			obj.setException(e);
			obj.setMessage(desc);
			return obj;
		}
		return obj;
	}
	
	/**
	 * The validity outcome is returned in the state and msg fields while the result is still
	 * marked ok; only an exception from the service produces a failure result. No log entry is
	 * written.
	 */
	@RequestMapping(value="/checkToken")
	@ResponseBody
	public RestResultInfo<ObjectNode> checkToken(HttpServletRequest req){
		RestResultInfo<ObjectNode> obj = new RestResultInfo<ObjectNode>();
		String esentoken = SecurityFunc.checkXSSParam(req, "token");
		try {
			// The second argument is false here, and getMessage(false) below is called the same
			// way.
			TokenState tokenState = tokenService.checkTokenValid(esentoken,false);
			obj.setOk();
			obj.setMessage(I18N.getString("com.mellavex.eacl.action.actionapitoken.checktokensuccess", "检查令牌token成功"));
			ObjectNode node = JsonUtils.createObj();
			node.put("state", tokenState.getState());
			node.put("msg", tokenState.getMessage(false));
			obj.setData(node);
		} catch (Exception e) {
			String desc = I18N.getString("com.mellavex.eacl.action.actionapitoken.checktokendescfail", "检查令牌token失败",I18N.getDefaultLocale(),null);
			obj.setException(e);
			obj.setMessage(desc);
			return obj;
		}
		return obj;
	}
	
	@RequestMapping(value="/invalidToken")
	@ResponseBody
	public RestResultInfo<ObjectNode> invalidToken(HttpServletRequest req){
		long start = System.currentTimeMillis();
		RestResultInfo<ObjectNode> obj = new RestResultInfo<ObjectNode>();
		// The parameter is named esentoken here, while checkToken and getSign read it as token.
		String esentoken = SecurityFunc.checkXSSParam(req, "esentoken");
		// The lookup and the existence check run outside the try block, so an exception raised for
		// a missing token is not logged and not wrapped in the result.
		TokenEntity tokenEntity = tokenService.find(esentoken);
		if(tokenEntity==null){
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.action.actionapitoken.esentokennotexist", "esentoken参数不存在，操作失败！");
		}
		try {
			// Runs only after the token was found, so the service receives an id that existed at
			// lookup time.
			tokenService.invalidToken(esentoken);
			String desc = I18N.getString("com.mellavex.eacl.action.actionapitoken.invalidtokendesc", "失效令牌token成功。",I18N.getDefaultLocale(),null);
			String detail = I18N.getString("com.mellavex.eacl.action.actionapitoken.invalidtokendetail", "失效令牌token[{0}]成功。",I18N.getDefaultLocale(),new Object[]{esentoken});
			logInfo(start, ETokenModuleOperationRegistry.ETokenOperation.OP_INVALIDTOKEN, desc, detail, esentoken, null);
			obj.setOk();
			obj.setMessage(I18N.getString("com.mellavex.eacl.action.actionapitoken.invalidtokendesc", "失效令牌token成功。"));
		} catch (Exception e) {
			String desc = I18N.getString("com.mellavex.eacl.action.actionapitoken.invalidtokendescfail", "失效令牌token失败。",I18N.getDefaultLocale(),null);
			String detail = I18N.getString("com.mellavex.eacl.action.actionapitoken.invalidtokendetailfail", "失效令牌token失败，原因如下：{0}",I18N.getDefaultLocale(),new Object[]{StrFunc.exception2DefaultLocalstr(e)});
            logError(start, ETokenModuleOperationRegistry.ETokenOperation.OP_INVALIDTOKEN, desc, detail, null, null, null);
			obj.setException(e);
			obj.setMessage(desc);
			return obj;
		}
		return obj;
	}
	
	
    /**
     * Writes an info-level TokenLog entry. The builder returns the log, so the result of
     * interfacePath and token is reassigned before the entry is filled. end closes the timed entry
     * that start opened, and add stores it. Every caller here passes null for interfacePath.
     */
    protected void logInfo(long start, Operation oper, String desc, String detail, String esenToken,String interfacePath){
    	TokenLog tokenLog = logService.createTokenLog();
    	tokenLog = tokenLog.interfacePath(interfacePath).token(esenToken);
    	tokenLog.info().start(start).op(oper).desc(desc).detail(detail).end();
    	tokenLog.add();
    }

    /**
     * 记录错误信息
     * @param start : 开始记录的时间，单位为毫秒
     * @param oper ： 用ETokenOperation枚举类定义的模块操作类型
     * @param desc : 描述，即该操作的结果描述
     * @param detail：详细描述
     * @param e: 抛出的异常类
     */
    protected void logError(long start, Operation oper, String desc, String detail, String esenToken,String interfacePath,Exception e) {
    	// Follows the same build, end and add order as logInfo, at error level and with the
    	// exception attached. Every caller here passes null for the token and the exception, so
    	// failure details reach the log only through the detail text.
    	TokenLog tokenLog = logService.createTokenLog();
    	tokenLog = tokenLog.interfacePath(interfacePath).token(esenToken);
    	tokenLog.error().start(start).op(oper).desc(desc).detail(detail).exception(e).end();
    	tokenLog.add();
    }
	
	
	
}
