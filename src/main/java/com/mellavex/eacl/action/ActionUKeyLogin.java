/*
 * Logs a user in with a USB key through /eacl/ukeylogin?action=ukeylogin. ukeyLogin maps the key
 * serial number to a user id and asks LoginSafe for a pre-login state. It then attempts the server
 * login with the digest unless that state already settles the outcome. Every attempt is logged and
 * reported back to LoginSafe before the result is judged. A failure raises an exception; success
 * returns the page to forward to. addUkeyLoginLog builds the localized log text.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.log.ElxxModuleOperationRegistory;
import com.mellavex.eacl.login.LoginForwardContainer;
import com.mellavex.eacl.login.LoginSafe;
import com.mellavex.eacl.login.LoginState;
import com.mellavex.eacl.ukey.UkeyService;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.server.EsMaintenance;
import com.mellavex.ecore.server.ServerConfiguration;
import com.mellavex.exception.Exception4I18N;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/eacl/ukeylogin")
public class ActionUKeyLogin{
	
	@Autowired
	private UkeyService us;
	
	@Autowired
	LoginSafe ls;
	
	@Autowired
	private EsMaintenance esMaintenance;
	
	@Autowired
	private LogService logService;
	
	@Autowired
	private ServerConfiguration serverConfig;
	
	@Autowired
	private LoginForwardContainer loginContainer;
	
	@RequestMapping(params="action=ukeylogin")
	@ResponseBody
	private String ukeyLogin(HttpServletRequest req) throws Exception{
		String digest = req.getParameter("digest");
		String serialNo = req.getParameter("serialNo");
		String id = us.getUserInfo(serialNo).getId();
		Login lg = WebUtils.getLogin(req);
		Calendar start = Calendar.getInstance();
		// This initial state is handed to beforeLoginedIcdUkey, whose returned state is the one
		// used from here on.
		LoginState _logined = LoginState.STATE_UEYPWDFAIL;
		_logined = ls.beforeLoginedIcdUkey(id,_logined,true);
		String exDetail="";
		Exception ex = null;
		try {
			// When the pre-login state is ISMAX or LOGINED, the server login is skipped and that
			// state stands; it then fails the STATE_SUC test below and ends as an exception.
			if (_logined.getState() == LoginState.STATE_ISMAX.getState() || 
					_logined.getState() == LoginState.STATE_LOGINED.getState()) {
				
			}else{
				_logined = lg.loginServerByUkey(id,digest);
			}
		} catch (Exception e) {
			// On any login error the session login is logged out, the state becomes SERVERFAIL,
			// and the exception is kept for the log entry.
			e.printStackTrace();
			lg.loginOut(0);
			_logined = LoginState.STATE_SERVERFAIL;
			exDetail = e.getLocalizedMessage();
			ex = e;
		}
		
		// Logging and afterLoginedIcdUkey run for every outcome before any exception is thrown, so
		// failed attempts are recorded too.
		addUkeyLoginLog(lg,id,_logined,start,ex);
		ls.afterLoginedIcdUkey(_logined, id, lg.getSessionId(), true);
		
		// The maintenance state raises the maintenance message; every other non-success state
		// raises an i18n exception carrying the state's detail.
		if (_logined.getState()==LoginState.STATE_SYS_MAINTENANCE.getState()){
			throw new Exception(esMaintenance.getMsg());
		}else if (_logined.getState()!=LoginState.STATE_SUC.getState()){
			throw new Exception4I18N("com.mellavex.eacl.action.login.actionukeylogin.passwordwrong", _logined.getDetail(false));
		}
		 
		// A page stored in the session before login wins over the main forward, and the attribute
		// is removed either way so it applies only once.
		String uri = (String) req.getSession().getAttribute("esenface_login_for_page");
		if (StrFunc.isNull(uri)){
			uri = loginContainer.forwardMain(lg);
		}
		req.getSession().removeAttribute("esenface_login_for_page");
		if (!StrFunc.isNull(uri)){
			return StrFunc.ensureNotStartWith(uri, req.getContextPath());
		}
		// These fallbacks apply only when no forward page was found: admins go to welcome.do,
		// everyone else to the configured server index.
		if (lg.isAdmin())
			return "welcome.do";
		return serverConfig.getServerindex();
	}
	
	
	
	/**
	 * On success the caption and detail are the same text. On failure the detail uses the
	 * exception's message when there is one, else the state's detail text.
	 */
	public void addUkeyLoginLog(Login login,String id,LoginState loginresult, Calendar start, Exception e){
		String caption = "";
		String detail = "";
		if (loginresult.isSuccess()){
			caption = I18N.getString(
					"com.mellavex.eacl.action.actionlogin.userloginsuccess"
					, "用户{0}登录。"
					, I18N.getDefaultLocale()
					, new Object[] { id});
			detail = caption;
		}else{
			caption = I18N.getString(
					"com.mellavex.eacl.action.actionlogin.userloginfail"
					, "用户{0}登录失败。"
					, I18N.getDefaultLocale()
					, new Object[] { id});
			String exMsg = e!=null?StrFunc.exceptionMsg2str(e):loginresult.getDetail(true);
			detail = I18N.getString(
					"com.mellavex.eacl.action.actionlogin.userlogindetailfail"
					, "用户{0}登录失败,失败原因：{1}"
					, I18N.getDefaultLocale()
					, new Object[] { id, exMsg});
		}
		
		// A password failure goes only to the slf4j error log, after checkLogDesc; every other
		// result is written to the log service with start and end times.
		if ( loginresult== LoginState.STATE_PWDFAIL){
			LoggerFactory.getLogger(ActionLogin.class).error(SecurityFunc.checkLogDesc(null, detail.toString()));
		}else{
			logService.create().info()
			.start(start.getTimeInMillis())
			.end(System.currentTimeMillis())
			.desc(caption)
			.detail(detail.toString())
			.op(ElxxModuleOperationRegistory.ElxxLogOperation.OP_SERVERLOGIN)
			.end().add();
		}
	}
}
