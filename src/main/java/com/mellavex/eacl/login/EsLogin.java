/*
 * Keeps the login state of one HTTP session, or of a background job, and carries out password,
 * UKey and password-free login. login() resolves the account through AdminsManager first and
 * UserService second, and lets LoginSafe apply the online limit and lockout for session logins. It
 * then verifies the credentials, setAccount fills the state under the object's lock, and
 * SessionManager records the account as online and rotates the session id. loginOut and
 * valueUnbound clear the state, and onlineId tells them whether an online entry still has to be
 * removed. The same object answers LOGIN properties and methods in server formulas.
 */
package com.mellavex.eacl.login;

import com.mellavex.eacl.DataLevelPmChecker;
import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserInfo;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.agent.UserAgentInfo;
import com.mellavex.eacl.exp.BaseServerObjExpTarget;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.eacl.exp.ServerExpHelper;
import com.mellavex.eacl.login.settings.UserSetService;
import com.mellavex.eacl.login.settings.UserSettings;
import com.mellavex.eacl.permission.ExtendPmChecker;
import com.mellavex.eacl.ukey.UkeyService;
import com.mellavex.eacl.user.UserPwdSecurity;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.eacl.user.admin.AdminsManager;
import com.mellavex.ecore.server.EsMaintenance;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.exp.ExpressionNode;
import com.mellavex.util.i18n.I18N;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录对象。每个HTTP会话一个，由LoginService创建并保存在会话中，会话失效时注销并通知SessionManager；
 * 后台任务用makeUserLogin得到不属于会话的登录。
 */
public class EsLogin implements Login, HttpSessionBindingListener {
	private static final Logger log = LoggerFactory.getLogger(EsLogin.class);

	/** 登录后由ActionCheckOverduePwd检查一次密码状态的会话标记 */
	private static final String LOGIN_OPER = "isLoginOper";
	/** 登录时记录的密码长度与强度，UserPwdSecurityMgr.getPwdMessage读取 */
	private static final String SHOULD_SETPWD = "eacl_shouldsetpwd";

	private static final int MODE_PWD = 0, MODE_UKEY = 1, MODE_NOPWD = 2;

	/**
	 * false for makeUserLogin objects, which keeps them out of LoginSafe and SessionManager
	 * bookkeeping.
	 */
	private final boolean createByUser;
	private volatile String sessionId;
	private final String ip;
	private UserAgentInfo userAgent;

	private volatile boolean logined;
	private String id;
	private UserInfo user;
	private Org org;
	private boolean admin;
	private boolean ukeyLogin;
	/** 登录过程中重建会话时为true，此时旧会话失效不算会话销毁 */
	private volatile boolean loginOper;
	/** 在SessionManager在线表中登记的登录id，注销或会话销毁时清除 */
	private volatile String onlineId;

	EsLogin(boolean createByUser, String sessionId, String ip) {
		this.createByUser = createByUser;
		this.sessionId = sessionId;
		this.ip = ip;
	}

	/**
	 * 后台任务使用的登录：不属于任何会话，不登记在线，不校验密码。账号不存在时返回未登录的对象
	 */
	public static Login makeUserLogin(String userId) {
		// The id is kept even when no account is found, so getId returns it while isLogined stays
		// false.
		EsLogin lg = new EsLogin(false, null, null);
		lg.id = userId;
		if (!StrFunc.isNull(userId)) {
			UserInfo account = bean(AdminsManager.class).getAdmin(userId);
			boolean isAdmin = account != null;
			if (!isAdmin) {
				account = getUserService().query(userId, false);
			}
			if (account != null) {
				lg.setAccount(account, isAdmin, false);
			}
		}
		return lg;
	}

	@Override
	public LoginState loginServer(String user, String pass) {
		return login(user, pass, MODE_PWD);
	}

	/**
	 * UKey登录，许可不含UKey或未启用UKey时拒绝。ukey为账号id，pass为客户端UKey控件给出的密码摘要，
	 * 与账号密码比对（明文或加密形式均可），账号必须已绑定UKey。输错计数由调用者通过LoginSafe完成
	 */
	@Override
	public LoginState loginServerByUkey(String ukey, String pass) {
		if (!bean(ServerChecker.class).hasUkey() || !bean(UkeyService.class).isUseUkey()) {
			throw new RuntimeException4I18N("com.mellavex.eacl.login.eslogin.ukeynotsupport", "服务器没有UKey许可或未启用UKey登录");
		}
		return login(ukey, pass, MODE_UKEY);
	}

	/**
	 * 免密登录（IP免登录、token），参数为账号id
	 */
	@Override
	public LoginState loginWithOutPwd(String orgId) {
		return login(orgId, null, MODE_NOPWD);
	}

	private LoginState login(String userId, String pwd, int mode) {
		// UKey logins fail with STATE_UEYPWDFAIL, and the other modes fail with STATE_PWDFAIL.
		LoginState fail = mode == MODE_UKEY ? LoginState.STATE_UEYPWDFAIL : LoginState.STATE_PWDFAIL;
		if (StrFunc.isNull(userId)) {
			return fail;
		}
		// relogin means this object is already logged in as userId. A password-free call then
		// succeeds at once, while password and UKey calls check the credentials again but skip the
		// online registration below.
		boolean relogin = logined && StrFunc.compareStr(id, userId);
		if (relogin && mode == MODE_NOPWD) {
			return LoginState.STATE_SUC;// 已是该账号登录
		}
		if (logined && !relogin) {
			loginOut(0);// 同一会话换账号登录，先注销原账号
		}
		HttpServletRequest req = getSessionRequest();
		// LoginSafe takes part only in user-session logins that check credentials. Its before and
		// after hooks run only in password mode, while the lock check below also covers UKey.
		LoginSafe safe = createByUser && mode != MODE_NOPWD ? bean(LoginSafe.class) : null;
		if (safe != null && mode == MODE_PWD) {
			// STATE_ISMAX or STATE_LOGINED ends the attempt before the account is read; any other
			// returned value lets it continue.
			LoginState st = safe.beforeLoginedIcdUkey(userId, fail, false);
			if (st == LoginState.STATE_ISMAX || st == LoginState.STATE_LOGINED) {
				return finish(st, userId, mode, safe);
			}
		}
		// A locked account is refused even with the right password. finish reports the failure,
		// which LoginSafe does not count while the lock lasts.
		if (safe != null && safe.isLocked(userId)) {
			log.warn(I18N.getString("com.mellavex.eacl.login.eslogin.locked", "用户{0}因多次输错处于锁定期，拒绝登录", I18N.getDefaultLocale(), new Object[] { userId }));
			return finish(fail, userId, mode, safe);
		}
		if (createByUser && sessionId != null) {
			bean(SessionManager.class).beforeLogin(this, req, userId, pwd);
		}

		AdminsManager am = bean(AdminsManager.class);
		UserInfo account = am.getAdmin(userId);
		boolean isAdmin = account != null;
		if (!isAdmin) {
			account = getUserService().query(userId, false);
		}
		if (account == null) {
			return finish(fail, userId, mode, safe);
		}
		boolean ok;
		// Password mode goes through adminLogin for admins and checkPassword for users. UKey mode
		// needs a bound UKey and a pwd that StrFunc.comparePassword matches against the stored
		// password. Password-free mode lets users through and still sends admins through
		// adminLogin with a null password.
		if (mode == MODE_PWD) {
			ok = isAdmin ? am.adminLogin(account.getId(), pwd, true) != null : getUserService().checkPassword((User) account, pwd);
		} else if (mode == MODE_UKEY) {
			ok = !StrFunc.isNull(account.getUkey()) && !StrFunc.isNull(pwd) && StrFunc.comparePassword(account.getPassword(), pwd);
		} else {
			ok = !isAdmin || am.adminLogin(account.getId(), null, false) != null;
		}
		if (!ok) {
			return finish(fail, userId, mode, safe);
		}
		// Checked after the credentials, so a disabled account given a wrong password gets the
		// password failure, which LoginSafe then counts in password mode.
		if (!account.isEnabled() || (account instanceof User && !((User) account).isEffective())) {
			log.warn(I18N.getString("com.mellavex.eacl.login.eslogin.disabled", "用户{0}已被禁用或已过有效期，不能登录", I18N.getDefaultLocale(), new Object[] { userId }));
			return finish(LoginState.STATE_SERVERFAIL, userId, mode, safe);
		}
		// Maintenance mode admits built-in admins only.
		if (!isAdmin && bean(EsMaintenance.class).isMaintenance()) {
			return finish(LoginState.STATE_SYS_MAINTENANCE, userId, mode, safe);
		}

		setAccount(account, isAdmin, mode == MODE_UKEY);
		if (createByUser && sessionId != null && !relogin) {// 已登录的账号再次校验通过时不重复登记
			SessionManager sm = bean(SessionManager.class);
			String oldOid = onlineId;
			if (oldOid != null) {// 被踢出后原登记仍在在线表中，重新登记前先清除
				onlineId = null;
				sm.onLoginOut(this, oldOid);
			}
			sm.afterLogined(this);
			// Clearing onlineId before each onLoginOut call, here and in loginOut and
			// valueUnbound, keeps a later path from removing the same entry again.
			sm.onlineIncrease(id, sessionId);
			onlineId = id;
			HttpSession session = getHttpSession();
			if (mode != MODE_NOPWD && session != null) {
				// Both attributes are set before createNewSession so they are carried into the
				// rotated session.
				session.setAttribute(SHOULD_SETPWD, pwdStateJson(pwd, mode));
				session.setAttribute(LOGIN_OPER, "true");
				if (req != null) {
					sm.createNewSession();// 登录后更换会话id，原会话的属性复制到新会话
					// Reset after rotation so that valueUnbound treats a later invalidation of the
					// new session as a real destroy.
					loginOper = false;
				}
			}
		}
		return finish(LoginState.STATE_SUC, userId, mode, safe);
	}

	private LoginState finish(LoginState state, String userId, int mode, LoginSafe safe) {
		// UKey and password-free attempts neither clear nor add to LoginSafe's failure count here.
		if (safe != null && mode == MODE_PWD) {
			safe.afterLoginedIcdUkey(state, userId, sessionId, false);
		}
		return state;
	}

	/**
	 * The org is read before the lock is taken. Admins and users without an orgid end up with a
	 * null org.
	 */
	private void setAccount(UserInfo account, boolean isAdmin, boolean ukey) {
		Org o = null;
		if (!isAdmin && account instanceof User && !StrFunc.isNull(((User) account).getOrgid())) {
			o = bean(UserOrgServiceFactory.class).getOrgService().query(null, ((User) account).getOrgid(), false);
		}
		synchronized (this) {
			this.id = account.getId();
			this.user = account;
			this.admin = isAdmin;
			this.ukeyLogin = ukey;
			this.org = o;
			this.logined = true;
		}
	}

	/**
	 * 登录时记录密码长度和包含的字符种类数（数字、小写、大写、其他），供登录后提示密码强度不足
	 */
	private static String pwdStateJson(String pwd, int mode) {
		JSONObject json = new JSONObject();
		json.put("isCheck", true);
		if (mode == MODE_PWD) {
			String p = StrFunc.null2blank(pwd);
			// Each flag is 0 or 1, so strength is the number of character classes present. Ab1!
			// gives length 4 and strength 4, abc gives 3 and 1, and an empty password gives 0 and
			// 0.
			int d = 0, l = 0, u = 0, o = 0;
			for (int i = 0; i < p.length(); i++) {
				char c = p.charAt(i);
				if (Character.isDigit(c))
					d = 1;
				else if (Character.isLowerCase(c))
					l = 1;
				else if (Character.isUpperCase(c))
					u = 1;
				else
					o = 1;
			}
			json.put(UserPwdSecurity.PROP_PW0DLENGTH, p.length());
			json.put(UserPwdSecurity.PROP_PW0DSTRENGTH, d + l + u + o);
		} else {// UKey登录没有明文密码，视为符合当前强度要求
			UserPwdSecurity pol = bean(UserPwdSecurityMgr.class).getCurrentpwd();
			json.put(UserPwdSecurity.PROP_PW0DLENGTH, pol.getPwdlength());
			json.put(UserPwdSecurity.PROP_PW0DSTRENGTH, pol.getPwdcontent());
		}
		return json.toString();
	}

	/**
	 * 注销。status为0时是用户注销，同时从SessionManager的在线表中去掉；status&gt;0时由SessionManager在持有自身锁时调用
	 * （单点登录踢出、全部注销），只清除本对象的登录信息，在线表中的登记留到会话销毁时清除
	 */
	@Override
	public void loginOut(int status) {
		// Once the first call has cleared the state, later calls return at once and also skip the
		// online-entry step below.
		synchronized (this) {
			if (!logined) {
				return;
			}
			logined = false;
			id = null;
			user = null;
			org = null;
			admin = false;
			ukeyLogin = false;
		}
		String oid = onlineId;
		// A non-zero status leaves onlineId set, so valueUnbound removes the entry when the
		// session ends.
		if (status == 0 && oid != null) {
			onlineId = null;
			bean(SessionManager.class).onLoginOut(this, oid);
		}
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event) {
	}

	/**
	 * 会话失效：注销并通知SessionManager会话销毁；登录时重建会话引起的失效除外
	 */
	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		// Only the single invalidation that follows setLoginOper(true) is ignored, because the
		// flag is reset here.
		if (loginOper) {
			loginOper = false;
			return;
		}
		SessionManager sm = bean(SessionManager.class);
		// loginOut(0) already removes the online entry when one is set. The block below then
		// handles an entry left behind by a non-zero logout.
		if (logined) {
			loginOut(0);
		}
		String oid = onlineId;
		if (oid != null) {
			onlineId = null;
			sm.onLoginOut(this, oid);
		}
		sm.onDestroy(this);
	}

	@Override
	public void checkLogined() {
		if (!logined) {
			throw new RuntimeException4I18N("com.mellavex.eacl.login.eslogin.logintimeout", "登录超时，请重新登录！");
		}
	}

	@Override
	public UserInfo getUserInfo() {
		return user;
	}

	@Override
	public Org getOrg() {
		return org;
	}

	@Override
	public UserSettings getUserSettings() {
		String uid = id;
		return StrFunc.isNull(uid) ? null : bean(UserSetService.class).getUserSet(uid);
	}

	@Override
	public UserAgentInfo getUserAgent() {
		return userAgent;
	}

	void setUserAgent(UserAgentInfo userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public boolean isCreateByUser() {
		return createByUser;
	}

	@Override
	public PmChecker getPmChecker() {
		return WebUtils.getPmChecker(this);
	}

	@Override
	public DataLevelPmChecker getDataLevelPmChecker() {
		return WebUtils.getDataPmChecker(this);
	}

	@Override
	public <T> T getExtendPmChecker(String name, Class<? extends ExtendPmChecker> pmcheckerClass) {
		return WebUtils.getExtendPmChecker(this, name, pmcheckerClass);
	}

	@Override
	public boolean isUKeyLogin() {
		return logined && ukeyLogin;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		UserInfo u = user;
		return u == null ? null : u.getName();
	}

	/** 内置管理员账号（serveruser.xml）登录时为true */
	@Override
	public boolean isAdmin() {
		return logined && admin;
	}

	@Override
	public boolean isLogined() {
		return logined;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/** SessionManager.createNewSession重建会话前调用，旧会话随后失效时不当作会话销毁 */
	public void setLoginOper(boolean loginOper) {
		this.loginOper = loginOper;
	}

	@Override
	public String getIp() {
		return ip;
	}

	/**
	 * 登录的属性：先取登录自身的属性（见_exp_getProperty），再取所在会话中同名的属性（如多租户模块放入的tenantid）
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String key, Class<T> type) {
		// Own properties are matched in lower case, but the session lookup uses key as given. So
		// key TenantId reads the attribute TenantId, not tenantid.
		if (StrFunc.isNull(key)) {
			return null;
		}
		Object v = getOwnProperty(StrFunc.toLowerCase(key));
		if (v == null) {
			HttpSession session = getHttpSession();
			v = session == null ? null : session.getAttribute(key);
		}
		// A value of another type becomes its String form when String is requested, and null
		// otherwise. For example, isadmin requested as String gives "true" or "false".
		if (v == null || type == null || type.isInstance(v)) {
			return (T) v;
		}
		return type == String.class ? (T) String.valueOf(v) : null;
	}

	/**
	 * Expects a lower-case name. null means the login has no such value, which lets callers fall
	 * back to other sources.
	 */
	private Object getOwnProperty(String name) {
		if ("id".equals(name) || "userid".equals(name)) {
			return getId();
		} else if ("name".equals(name) || "caption".equals(name)) {
			return getName();
		} else if ("ip".equals(name)) {
			return ip;
		} else if ("sessionid".equals(name)) {
			return sessionId;
		} else if ("isadmin".equals(name)) {
			return Boolean.valueOf(isAdmin());
		} else if ("islogined".equals(name)) {
			return Boolean.valueOf(logined);
		} else if ("isukeylogin".equals(name)) {
			return Boolean.valueOf(isUKeyLogin());
		} else if ("user".equals(name)) {
			return user;
		} else if ("org".equals(name)) {
			return org;
		} else if ("orgid".equals(name)) {
			Org o = org;
			return o == null ? null : o.getOrgid();
		} else if ("server".equals(name)) {
			return SpringContextHolder.getBean(BaseServerObjExpTarget.class);
		}
		return null;
	}

	/**
	 * 公式中LOGIN对象的属性，属性名不区分大小写；自身没有的属性交给serverexp扩展(ServerExpHelper)
	 */
	@Override
	public Object _exp_getProperty(String name, ExpEvaluateHelper h) {
		name = StrFunc.toLowerCase(name);
		Object v = getOwnProperty(name);
		if (v == null) {
			// Own values win. A null own value, such as orgid for a login without an org, also
			// falls through to the extension.
			ServerExpHelper ext = getServerExp(h);
			if (ext != null) {
				return ext.getLoginExtProp(this, name, h);
			}
		}
		return v;
	}

	@Override
	public Object _e_x_p_invokeMethod(String name, ExpressionNode argsNode, ExpEvaluateHelper h) {
		// When the serverexp extension is present it handles every method. Without it, getUserId
		// reads property userid and returns the id, and other names give null.
		ServerExpHelper ext = getServerExp(h);
		if (ext != null) {
			return ext.getLoginExtMethod(this, name, argsNode, h);
		}
		if (name != null && name.length() > 3 && name.substring(0, 3).equalsIgnoreCase("get")) {
			return _exp_getProperty(name.substring(3), h);
		}
		return null;
	}

	@Override
	public Object _e_x_p_getPrimitValue(Object def) {
		// LOGIN used as a plain value evaluates to the account id, or to def when no id is set.
		String uid = id;
		return uid == null ? def : uid;
	}

	private ServerExpHelper getServerExp(ExpEvaluateHelper h) {
		if (h == null) {
			return null;
		}
		Object obj = h.getObject(ServerExpCompilerHelper.VAR_SERVEREXP, h);
		return obj instanceof ServerExpHelper ? (ServerExpHelper) obj : null;
	}

	/** 当前请求，且请求所在会话就是本登录的会话；否则为null */
	private HttpServletRequest getSessionRequest() {
		HttpServletRequest req = WebUtils.getRequest();
		String sid = sessionId;
		if (req == null || sid == null) {
			return null;
		}
		HttpSession session = req.getSession(false);
		// A request whose session has a different id is not taken as this login's request.
		return session != null && sid.equals(session.getId()) ? req : null;
	}

	private HttpSession getHttpSession() {
		HttpServletRequest req = getSessionRequest();
		if (req != null) {
			return req.getSession(false);
		}
		String sid = sessionId;
		// Without such a request, for instance on a background thread, the session is looked up
		// through SessionManager by id.
		return sid == null ? null : bean(SessionManager.class).getHttpSession(sid);
	}

	private static UserService getUserService() {
		return bean(UserOrgServiceFactory.class).getUserService();
	}

	private static <T> T bean(Class<T> type) {
		return SpringContextHolder.getBean(type);
	}
}
