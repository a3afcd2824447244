/*
 * Keeps a per-node registry of Login objects and their HTTP sessions, tells a listener container
 * about login lifecycle events, and reports online counts, a peak count and organisation counts.
 * Session and httpSession are keyed by session id, loginIds maps session id to login id, and
 * Logins maps login id to its single Login when multiple logins are not allowed. One read/write
 * lock guards these maps. The usual order is onConstruct when a Login is created, afterLogined and
 * onlineIncrease on login, then onLoginOut or onDestroy. The cluster-wide queries add replies from
 * other nodes to the local figures.
 */
package com.mellavex.eacl.login;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.action.ActionLogin;
import com.mellavex.eacl.agent.UserAgentInfo;
import com.mellavex.eacl.agent.entity.OSystemEntity;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.message.ClusterMessage;
import com.mellavex.ecluster.api.message.ClusterMessageSender;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.util.useragent.OperatingSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("userPwdSecurityMgr")
public class SessionManager {
	private static final Logger LOG = LoggerFactory.getLogger(SessionManager.class);
	/**
	 * A user agent string containing this text is treated as an internal interface request, and
	 * onConstruct does not register it.
	 */
	private static final String INNERFACEREQUEST = "HttpClient";
	@Autowired
	private LoginListenContainer listenManager;

	@Autowired
	private Cluster cluster;


	/**
	 * When true, one login id may hold several sessions at once. It is reloaded from the password
	 * policy in init and on every afterLogined, so a changed policy applies from the next login.
	 */
	private boolean allowMultiLogin = true;

	private int maxOnlineCount;

	// key为本地sessionid
	private Map<String, Login> Session = new LinkedHashMap<String, Login>();

	/**
	 * Holds the HttpSession for each id in Session, so that loginoutAll can invalidate the
	 * sessions.
	 */
	private Map<String, HttpSession> httpSession = new LinkedHashMap<String, HttpSession>();
	// 登录,<loginid,Login>
	private Map<String, Login> Logins = new HashMap<String, Login>();
	// sessionid-LoginId
	private Map<String, String> loginIds = new HashMap<String, String>();

	/**
	 * Peak size of loginIds. It is raised in onlineIncrease, loginOut and refreshMax, and reset by
	 * clearMax and resetMax.
	 */
	private int max = 0;

	/**
	 * Incremented once per afterLogined and decremented once per onDestroy or onLoginOut.
	 */
	private AtomicInteger CurrentOnline = new AtomicInteger();

	/**
	 * A single lock covers all four maps. Readers share it and writers hold it alone; being
	 * reentrant, a thread holding the write lock may also take the read lock.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private Lock write = lock.writeLock();

	private Lock read = lock.readLock();

	@Autowired
	private UserPwdSecurityMgr pwdSecMgr;

	@PostConstruct
	public void init() {
		allowMultiLogin = pwdSecMgr.getCurrentpwd().getMaxbrowser();
	}

	/**
	 * The caller must hold the lock. Scans every registered session and keeps the logged-in ones
	 * whose id equals loginid. Returns null rather than an empty list when nothing matches.
	 */
	private List<Login> _getSessionByLoginId(String loginid) {
		if (StrFunc.isNull(loginid)) {
			return null;
		}
		Collection<Login> values = Session.values();
		if (values == null || values.size() == 0) {
			return null;
		}
		List<Login> logins = new ArrayList<Login>();
		for (Login login : values) {
			if (login.isLogined() && StrFunc.compareStr(loginid, login.getId())) {
				logins.add(login);
			}
		}
		return logins.size() > 0 ? logins : null;
	}

	public void afterLogined(Login login) {
		write.lock();
		try {
			allowMultiLogin = pwdSecMgr.getCurrentpwd().getMaxbrowser();
			if (!allowMultiLogin) { // 不允许多点登录
				// 注销以前登录
				Login old = Logins.get(login.getId());
				// In single-login mode the earlier Login for this id is logged out with mode 1
				// before the new one replaces it in Logins.
				if (old != null) {
					// 销毁以前登录的session,清理之前存在以前登陆session的操作(比如权限等)
					old.loginOut(1); // 不清除onlineList信息
				}
				Logins.put(login.getId(), login);
				if (!StrFunc.isNull(login.getSessionId())) {
					loginIds.put(login.getSessionId(), login.getId());
				}

			}

			// 记录登录
			CurrentOnline.incrementAndGet();
			// The listener runs while the write lock is still held, unlike in onConstruct,
			// onDestroy and onLoginOut.
			listenManager.afterLogined(login);

		} finally {
			write.unlock();
		}

	}

	public void beforeLogin(Login login, HttpServletRequest req, String userid, String pwd) {
		listenManager.beforeLogin(login, req, userid, pwd);
	}

	public Login getSession(String sessionid) {
		read.lock();
		try {
			return Session.get(sessionid);
		} finally {
			read.unlock();
		}
	}

	public HttpSession getHttpSession(String sessionid) {
		read.lock();
		try {
			return httpSession.get(sessionid);
		} finally {
			read.unlock();
		}
	}

	/**
	 * In multi-login mode this scans Session. Otherwise it wraps the one Logins entry in a
	 * one-element list. It returns null when nothing is found.
	 */
	public List<Login> getSessionByLoginId(String loginid) {
		read.lock();
		try {
			if (allowMultiLogin) {
				return _getSessionByLoginId(loginid);
			}
			Login login = Logins.get(loginid);
			if (login == null) {
				return null;
			}
			List<Login> list = new ArrayList<Login>(1);
			list.add(login);
			return list;
		} finally {
			read.unlock();
		}
	}

	/**
	 * 获取记录的session数
	 */
	public int getSessionCount() {
		return sessionCounts();
	}

	/**
	 * 获取记录的session数
	 */
	public int sessionCounts() {
		read.lock();
		try {
			return Session.size();
		} finally {
			read.unlock();
		}
	}

	public boolean isAllowMultiLogin() {
		return allowMultiLogin;
	}

	/**
	 * Returns the live values view of the LinkedHashMap, not a copy, so later registrations and
	 * removals show through it.
	 */
	public Collection<Login> listSessions() {
		read.lock();
		try {
			return Session.values();
		} finally {
			read.unlock();
		}
	}

	protected void addOnconstructLog(Login login) {
		LOG.info("create Login on UserAgent[{}]", login.getUserAgent());
	}
	
	protected void addDestroyLog(Login login) {
		LOG.debug("destory login on {} " + login.getUserAgent());
	}

	/**
	 * Skips registration when the agent string contains the marker, or when the OS info is missing
	 * or unknown. A Login with no user agent at all is still registered. If req is null, only
	 * Session is filled and the listener is not called.
	 */
	public void onConstruct(Login login, HttpServletRequest req) { 
		addOnconstructLog(login);
		//内部接口请求或无法识别操作系统的时候不记录
		UserAgentInfo userAgent = login.getUserAgent();
		boolean isInnerFaceRequest = false;
		if(userAgent != null) {
			String string_userAgent = userAgent.getUserAgent();
			if(string_userAgent != null && string_userAgent.indexOf(INNERFACEREQUEST) > -1) {
				isInnerFaceRequest = true;
			}
			OSystemEntity osInfo = userAgent.getOsInfo();
			if (osInfo == null || StrFunc.compareStr(osInfo.getName(),OperatingSystem.UNKNOWN.getName()) || isInnerFaceRequest) {
				return;
			}
		}

		write.lock();
		try {
			Session.put(login.getSessionId(), login);
			if(req == null) {
				return;
			}
			httpSession.put(login.getSessionId(), req.getSession());
		} finally {
			write.unlock();
		}
		listenManager.onConstruct(login, req);
	}

	public void onDestroy(Login login) {
		addDestroyLog(login);
		write.lock();
		try {
			Login current = Logins.get(login.getId());
			// Compared by identity, so a newer Login that replaced this one in single-login mode
			// stays in Logins.
			if (current == login) { // session销毁 ,只做登录过的
				Logins.remove(login.getId());
			}
			CurrentOnline.decrementAndGet();

			Session.remove(login.getSessionId());
			httpSession.remove(login.getSessionId());
		} finally {
			write.unlock();
		}
		listenManager.onDestroy(login);
	}

	public void onLoginOut(Login login, String loginid) {
		write.lock();
		try {
			// Removes only the loginIds entry. The Session and httpSession entries stay until
			// onDestroy.
			loginOut(login.getSessionId());// 记录注销登录用户

			Login current = Logins.get(loginid);
			if (current == login) {
				Logins.remove(loginid);
			}
			CurrentOnline.decrementAndGet();
		} finally {
			write.unlock();
		}
		listenManager.onLoginOut(login, loginid);
	}

	/**
	 * @param allowMultiLogin
	 *            the allowMultiLogin to set
	 */
	public void setAllowMultiLogin(boolean allowMultiLogin) {
		this.allowMultiLogin = allowMultiLogin;
	}

	/**
	 * Counts sessions recorded by onlineIncrease that have not yet been removed by loginOut or
	 * createNewSession.
	 */
	public int getOnlineSize() {
		read.lock();
		try {
			return loginIds.size();
		} finally {
			read.unlock();
		}
	}

	
	@PreDestroy
	public synchronized void destroy(){ 
		loginoutAll();
		Session.clear();
		httpSession.clear();
		listenManager = null;
		pwdSecMgr = null;
		allowMultiLogin = true;
	}


	/**
	 * Calls loginOut(2) on each logged-in Login, then invalidates every stored HttpSession. It
	 * iterates over a copied list, not the map's live view. invalidate throws
	 * IllegalStateException on a session that is already invalidated, and that is ignored.
	 */
	public void loginoutAll() {
		write.lock();
		try {
			Collection<Login> values = Session.values();
			for (Login login : values) {
				if (login.isLogined()) {
					login.loginOut(2);
				}

			}
			Collection<HttpSession> sessions = httpSession.values();
			List<HttpSession> sess = new ArrayList<HttpSession>(
					sessions);
			for (HttpSession session : sess) {
				try {
					session.invalidate();
				} catch (IllegalStateException e) {
					// 此处不必处理
				}
			}
		} finally {
			write.unlock();
		}
	}
	
	/**
	 * Logs out every logged-in session except the one whose session id matches the current
	 * request's Login.
	 */
	public void loginoutAllWithoutCurrentUser() {
		read.lock();
		try {
			Collection<Login> values = Session.values();
			String currentSessionId = WebUtils.getLogin().getSessionId(); 
			for (Login login : values) {
				if (login.isLogined()) {
					if(!StrFunc.compareStr(currentSessionId, login.getSessionId())){
						login.loginOut(2);
					}
				}

			}
		} finally {
			read.unlock();
		}
	}

	/**
	 * Returns the guarded map itself, so the read lock covers only the return and not later reads
	 * through it.
	 */
	public Map<String, String> getLoginMap() {
		read.lock();
		try {
			return loginIds;
		} finally {
			read.unlock();
		}
	}


	protected void addOnlineincreaseLog(Login login, String id,String sessionid) {
		LOG.info(
				SecurityFunc.checkLogDesc(
						null,createLoginLog(login, id, sessionid)));
	}
	public void onlineIncrease(String id, String sessionid) {
		write.lock();
		try {
			//记录了增加session
			loginIds.put(sessionid, id);
			// This takes the read lock while the write lock is held, which the reentrant lock
			// permits for the same thread.
			Login login = getSession(sessionid);
			
			addOnlineincreaseLog(login, id, sessionid);
			int onlineSize = loginIds.size();
			// For example, with max at 5, a sixth entry makes onlineSize 6 and max becomes 6.
			max = onlineSize > max ? onlineSize : max;
		} finally {
			write.unlock();
		}
	}
	
	/**
	 * Fills the I18N templates, putting sessionid into the {0} placeholder. Name, IP, creation
	 * type and agent are added only when a Login is registered under that session id.
	 */
	protected String createLoginLog(Login login, String id, String sessionid) {
		StringBuilder str = new StringBuilder();
		str.append(id).append(
				I18N.getString("com.mellavex.eacl.login.sessionmanager.login", " 登录", I18N.getDefaultLocale(), new Object[0]));
		str.append(I18N.getString("com.mellavex.eacl.login.sessionmanager.loginsession", ",登录sessionid：{0}", I18N.getDefaultLocale(),new Object[] { sessionid }));
		if (login != null) {
			str.append(I18N.getString("com.mellavex.eacl.login.sessionmanager.loginname", ",登录名称：{0}", I18N.getDefaultLocale(),new Object[] { login.getName() }));
			str.append(I18N.getString("com.mellavex.eacl.login.sessionmanager.loginip", ",登录ip：{0}", I18N.getDefaultLocale(),new Object[] { login.getIp() }));
			str.append(I18N.getString("com.mellavex.eacl.login.sessionmanager.createtype", ",创建类型：{0}", I18N.getDefaultLocale(),new Object[] { login.isCreateByUser() ? I18N.getString("com.mellavex.eacl.login.sessionmanager.user", ",用户", I18N.getDefaultLocale(), new Object[0]) : I18N.getString("com.mellavex.eacl.login.sessionmanager.sys", ",系统", I18N.getDefaultLocale(), new Object[0]) }));
			str.append(I18N.getString("com.mellavex.eacl.login.sessionmanager.angent", ",浏览器信息：{0}", I18N.getDefaultLocale(),new Object[] { String.valueOf(login.getUserAgent()) }));
		}
		return str.toString();
	}

	protected void addLogoutLog(String id, String sessionid) {
		LOG.info(id
				+ I18N.getString("com.mellavex.eacl.login.sessionmanager.logoutlogin",
						" 注销登录，sessionid:{0}", I18N.getDefaultLocale(), new Object[] { sessionid }));
	}

	/**
	 * Called by onLoginOut while it holds the write lock. If the session was never mapped, id is
	 * null and is logged as such.
	 */
	protected void loginOut(String sessionid) {
		String id = loginIds.remove(sessionid);
		
		addLogoutLog(id, sessionid);
		int onlineSize = loginIds.size();
		max = onlineSize > max ? onlineSize : max;
  }


	/**
	 * 获取在线用户涉及到的机构数，包含集群下的机构数
	 * 
	 * @return
	 */	
	public int getOnlineOrgSize() {
		try {
			//放入set，保证机构不会重复
			Set<String> orgIds = new LinkedHashSet<String>();
			//集群环境下需要累加其他节点的机构
			if (cluster.isCluster()) {
				ClusterMessageSender messageSender = cluster
						.getMessageSender();
				ClusterMessage message = ClusterMessage.create();
				message.setModule("EACL").setParam("oper", "logins");
				// 发送消息
				Future<Map<String, Object>> future = messageSender
						.sendMessage(message);
				// Blocks until the cluster replies. Each reply value is cast to a collection of
				// org id strings.
				Map<String, Object> map = future.get();
				List<String> clusterOrgIds= new ArrayList<String>(); 
				if(!MapUtils.isEmpty(map)){
					Collection<Object> values = map.values();
					for(Object value:values){
						clusterOrgIds.addAll((Collection<String>)value);
					}
				}
				//获取当前节点数据
				Collection<Login> logins = Session.values();
				for(Login login:logins){
					if(login.isLogined()){
						Org org = login.getOrg();
						//登录用户机构如有可能为空，需判断
						if(org!=null){
							orgIds.add(org.getOrgid());
						}
					}
				}
				//添加集群的数据
				for(String orgId:clusterOrgIds){
					orgIds.add(orgId);
				}
			} else {
				for(Login login:Session.values()){
					if(login.isLogined()){
						Org org = login.getOrg();
						if(org!=null){
							orgIds.add(org.getOrgid());
						}
					}
				}
			}
			// For example, local orgs A and B plus cluster replies [B, C] give the set {A, B, C},
			// so the result is 3.
			return orgIds.size();
		} catch (Exception e) {
			LOG.error(
					I18N.getString(
							"com.mellavex.eacl.login.sessionmanager.getonlineorgsizeerr",
							"获取在线机构数发生异常", I18N.getDefaultLocale(), null), e);
			// Any failure, including a blocked get being interrupted or a reply of the wrong type,
			// is logged and reported as 0.
			return 0;
		}
	}

	/**
	 * 获取在线人数,包含集群下的在线人数
	 * 
	 * @return
	 */
	public int getOnlineSizeIncludeCluster() {
		try {
			// With no cluster, or an empty node list, only the local loginIds count is used.
			if (!cluster.isCluster()
					|| CollectionUtils.isEmpty(cluster.getNodes(false))) {
				return getOnlineSize();
			} else {
				ClusterMessageSender messageSender = cluster.getMessageSender();
				ClusterMessage message = ClusterMessage.create();
				message.setModule("EACL").setParam("oper", "online");
				// 发送消息
				Future<Map<String, Object>> future = messageSender.sendMessage(message);
				Map<String, Object> map = future.get();
				// This local max hides the field. For example, a local count of 4 plus replies "3"
				// and "x" gives 4 + 3 + 0 = 7, since an unparsable reply counts as 0.
				int max = getOnlineSize();
				if (!MapUtils.isEmpty(map)) {
					Collection<Object> values = map.values();
					for (Object value : values) {
						max += StrFunc.parseInt(value, 0);
					}
				}
				return max;
			}
		} catch (Exception e) {
			LOG.error(I18N.getString("com.mellavex.eacl.login.sessionmanager.getonlinesizeerr", "获取在线人数发生异常", I18N.getDefaultLocale(), null), e);
			return 0;
		}
	}

	public int getMax() {
		return max;
	}

	public void clearMax() {
		max = 0;
	}

	/**
	 * Sets the peak to the current online count, discarding any higher earlier value.
	 */
	public void resetMax() {
		max = getOnlineSize();
	}

	/**
	 * Raises the peak only if the current count is higher.
	 */
	public void refreshMax() {
		int online = getOnlineSize();
		max = online > max ? online : max;
	}
	
	/**重新创建session,将原session的属性复制到新session,
	 * 并清除原sessionid的登录记录，同时以新sessionid重新加入
	 * @return 
	 */
	public HttpSession createNewSession(){
		HttpServletRequest req = WebUtils.getRequest();
		Login login = WebUtils.getLogin();
		// Attributes are read below, before ActionLogin.setSessionInvalid, because an invalidated
		// HttpSession throws IllegalStateException from getAttribute.
		HttpSession oldSession = req.getSession();
		HttpSession newSession = null;
		if(oldSession != null){
			String sessionId = oldSession.getId();
			write.lock();
			try {
				// The old id is dropped from the three id-keyed maps. Logins, which is keyed by
				// login id, is left alone.
				loginIds.remove(sessionId);
				Session.remove(sessionId);
				httpSession.remove(sessionId);
			} finally {
				write.unlock();
			}
			
			//将新的sessionid赋值给login对象
			EsLogin esLogin = (EsLogin) login;
			esLogin.setLoginOper(true);
			Enumeration<String> attributeNames = oldSession.getAttributeNames();
			Map<String,Object> attributeMap = new HashMap<>();
			while (attributeNames != null && attributeNames.hasMoreElements()) {
				String attributeName = attributeNames.nextElement();
				attributeMap.put(attributeName,oldSession.getAttribute(attributeName));
			}
			ActionLogin.setSessionInvalid(req);
			// Whatever session the request now has receives every copied attribute, and its id
			// replaces the Login's session id.
			newSession = req.getSession(); 
			for (String key : attributeMap.keySet()) {
				newSession.setAttribute(key, attributeMap.get(key));
			}
			String newSessionId = newSession.getId();
			esLogin.setSessionId(newSessionId);
			
			write.lock();
			try {
				// The same Login is registered again under the new id in all three maps, so online
				// counts stay unchanged.
				loginIds.put(newSessionId, login.getId());
				Session.put(newSessionId, login);
				httpSession.put(newSessionId, newSession);
			} finally {
				write.unlock();
			}
		}
		return newSession;
	}

}
