/*
 * Applies the online user limit and the wrong-password lockout around a login.
 * beforeLoginedIcdUkey runs before credentials are checked. afterLoginedIcdUkey stores the result
 * in the session and updates a per-user failure record, which isLocked reads. Each record is a
 * two-slot array: slot 0 counts consecutive failures and slot 1 holds the lock end in
 * milliseconds, 0 while unlocked. Increments happen under the array's own lock.
 */
package com.mellavex.eacl.login;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.user.UserPwdSecurity;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.eacl.user.admin.AdminsManager;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 登录安全：在线用户数上限、重复登录、密码输错计数和按密码策略(pwderrortimes/pwdwaittime)锁定账户。
 * 计数只保存在本节点内存中。
 */
@Component
public class LoginSafe {
	private static final Logger log = LoggerFactory.getLogger(LoginSafe.class);

	/** 会话中记录最近一次登录结果状态值的属性名 */
	public static final String LAST_LOGIN_STATE = "jslogin_lastloginstate";

	@Autowired
	private UserPwdSecurityMgr pwdSecMgr;

	@Autowired
	private SessionManager sessionManager;

	@Autowired
	private ServerChecker serverChecker;

	@Autowired
	private AdminsManager adminsManager;

	/** 用户id -> 连续输错次数与锁定截止时间 */
	private final Map<String, long[]> failures = new ConcurrentHashMap<String, long[]>();

	/**
	 * 登录前检查：在线用户数达到许可的用户数上限返回STATE_ISMAX，当前会话已是该用户登录返回STATE_LOGINED，否则返回current
	 */
	public LoginState beforeLoginedIcdUkey(String userId, LoginState current, boolean ukey) {
		if (isOverMax(userId)) {
			return LoginState.STATE_ISMAX;
		}
		HttpServletRequest req = WebUtils.getRequest();
		if (req != null) {
			Login lg = WebUtils.getLogin(req);
			if (lg != null && lg.isLogined() && StrFunc.compareStr(lg.getId(), userId)) {
				return LoginState.STATE_LOGINED;
			}
		}
		return current;
	}

	/**
	 * 登录后记录：结果写入会话，成功时清除输错计数，密码或UKey校验失败时计数，达到次数后锁定pwdwaittime分钟
	 */
	public void afterLoginedIcdUkey(LoginState result, String userId, String sessionId, boolean ukey) {
		HttpSession session = getSession(sessionId);
		if (session != null) {
			session.setAttribute(LAST_LOGIN_STATE, Integer.valueOf(result.getState()));
		}
		if (StrFunc.isNull(userId)) {
			return;
		}
		// Only password and UKey check failures count. STATE_ISMAX, or the STATE_SERVERFAIL of a
		// disabled account, leaves the record alone.
		if (result.isSuccess()) {
			failures.remove(userId);
		} else if (result == LoginState.STATE_PWDFAIL || result == LoginState.STATE_UEYPWDFAIL) {
			countFailure(userId, ukey);
		}
	}

	/**
	 * 账户是否因多次输错处于锁定期
	 */
	public boolean isLocked(String userId) {
		long[] f = StrFunc.isNull(userId) ? null : failures.get(userId);
		// Failures without a lock end do not lock the account.
		if (f == null || f[1] == 0) {
			return false;
		}
		if (f[1] > System.currentTimeMillis()) {
			return true;
		}
		failures.remove(userId);// 锁定期已过，重新计数
		return false;
	}

	private void countFailure(String userId, boolean ukey) {
		UserPwdSecurity pol = pwdSecMgr.getCurrentpwd();
		int times = pol == null ? 0 : pol.getPwderrortimes();
		if (times <= 0 || isLocked(userId)) {
			return;// 未设置次数时不计数，锁定期内的尝试不延长锁定
		}
		HttpServletRequest req = WebUtils.getRequest();
		if (req != null) {// 一个请求可能先后经过登录过滤器和登录Action，只计一次
			String mark = "eacl_loginsafe_counted_" + userId;
			if (req.getAttribute(mark) != null) {
				return;
			}
			req.setAttribute(mark, Boolean.TRUE);
		}
		// With pwderrortimes 3 and pwdwaittime 5, failures 1 and 2 only count, and failure 3 sets
		// the lock end to now plus 300000 ms. Further attempts within those 5 minutes are refused
		// by isLocked without being counted. With pwdwaittime 0 the count grows but never locks.
		long[] f = failures.computeIfAbsent(userId, k -> new long[2]);
		synchronized (f) {
			f[0]++;
			int wait = pol.getPwdwaittime();
			if (f[0] >= times && wait > 0) {
				f[1] = System.currentTimeMillis() + wait * 60000L;
				log.warn(I18N.getString("com.mellavex.eacl.login.loginsafe.locked", "用户{0}连续{1}次{2}校验失败，账户锁定{3}分钟",
						I18N.getDefaultLocale(), new Object[] { userId, String.valueOf(f[0]), ukey ? "UKey" : "密码", String.valueOf(wait) }));
			}
		}
	}

	/**
	 * 许可的用户数上限同时作为在线用户数上限（按不同的用户id计），管理员和已在线的用户不受限制
	 */
	private boolean isOverMax(String userId) {
		int limit = serverChecker.getUserLimit();
		if (limit <= 0 || adminsManager.getAdmin(userId) != null) {
			return false;
		}
		Set<String> online = new HashSet<String>();
		for (int i = 0; i < 3; i++) {// 在线表由SessionManager的锁保护，这里只读一份副本，被并发修改时重读
			try {
				online.addAll(new ArrayList<String>(sessionManager.getLoginMap().values()));
				break;
			} catch (ConcurrentModificationException e) {
				online.clear();
			}
		}
		// A user who is already online may log in again. Otherwise admins are left out of the
		// distinct online ids before comparing. With limit 2 and online u1, u2 and an admin, u3 is
		// refused while u1 is let in.
		if (online.contains(userId)) {
			return false;
		}
		online.removeIf(id -> adminsManager.getAdmin(id) != null);
		return online.size() >= limit;
	}

	private HttpSession getSession(String sessionId) {
		HttpServletRequest req = WebUtils.getRequest();
		HttpSession session = req == null ? null : req.getSession(false);
		// The current request's session is used when it matches sessionId or when no id is given.
		// Otherwise SessionManager finds it by id, and a null id gives null.
		if (session != null && (sessionId == null || StrFunc.compareStr(session.getId(), sessionId))) {
			return session;
		}
		return sessionId == null ? null : sessionManager.getHttpSession(sessionId);
	}
}
