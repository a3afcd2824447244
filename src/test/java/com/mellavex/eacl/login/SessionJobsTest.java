/*
 * Integration tests run against the whole program on a random port and check the session registry,
 * the login service and its result states, the web helpers, user-agent records and tenant helpers.
 * Before each test one org is created with two users, one of which the login test expects to be
 * refused as disabled, and all of them are removed after the test. Code that reads the current
 * request runs through inRequest with a mock request. Tests that go through HTTP log in with
 * WebClient against the live port and treat a 302 answer as a successful login.
 */
package com.mellavex.eacl.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.Login;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebClient;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.agent.UserAgentInfo;
import com.mellavex.eacl.agent.UserAgentManager;
import com.mellavex.eacl.mobile.MobileEntity;
import com.mellavex.eacl.mobile.MobileRepository;
import com.mellavex.eacl.user.UserPwdSecurity;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.eacl.util.TenantUtil;
import com.mellavex.ecore.server.WebService;

import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** The session and login services the program wires and the login states behind the login page. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SessionJobsTest {
	/**
	 * PROTECTED is the page the tests expect to answer 200 to a session that is still logged in
	 * and 302 once that session has been logged out.
	 */
	private static final String ORG = "t7s_org", USER = "t7s_user", OFF = "t7s_off", PW = "Pw-t7s-1", PROTECTED = "/eacl/orgmgr?action=browseOrgs";

	@LocalServerPort
	int port;
	@Autowired
	UserOrgServiceFactory usf;
	@Autowired
	SessionManager sessions;
	@Autowired
	LoginService loginService;
	@Autowired
	UserPwdSecurityMgr pwdSecMgr;
	@Autowired
	UserAgentManager agents;
	@Autowired
	MobileRepository mobiles;
	@Autowired
	WebService webService;

	@BeforeEach
	void addAccounts() {
		Accounts.addOrg(usf, ORG);
		Accounts.addUser(usf, ORG, USER, PW, true, 0);
		Accounts.addUser(usf, ORG, OFF, PW, false, 0);
	}

	@AfterEach
	void removeAccounts() {
		Accounts.remove(usf, ORG, USER, OFF);
	}

	/** Runs body inside a request of its own, as the program's code runs inside one. */
	private static <T> T inRequest(MockHttpServletRequest req, Function<MockHttpServletRequest, T> body) {
		// Binds the mock request to the current thread so that code calling RequestContextHolder,
		// such as the no-argument WebUtils.getLogin, finds it.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req));
		try {
			return body.apply(req);
		} finally {
			// Reset in finally so that a failing assertion does not leave the request bound to the
			// test thread, where a later test would see it.
			RequestContextHolder.resetRequestAttributes();
		}
	}

	/**
	 * Fails the test at once unless the login answers with the 302 redirect, so callers always get
	 * a client holding a logged-in session.
	 */
	private WebClient loggedIn(String id, String pw) throws Exception {
		WebClient b = new WebClient(port);
		assertEquals(302, b.login(id, pw).statusCode());
		return b;
	}

	@Test
	void webUtilsGiveTheLoginAndItsCheckers() {
		Login admin = WebUtils.makeAdminUserLogin();
		assertTrue(admin.isAdmin() && !admin.isCreateByUser());
		assertEquals("admin", admin.getId());
		assertEquals(ORG, WebUtils.getOrgid(EsLogin.makeUserLogin(USER)));
		inRequest(new MockHttpServletRequest(), req -> {
			Login lg = WebUtils.getLogin();
			assertSame(lg, WebUtils.getLogin(req));
			assertFalse(lg.isLogined());
			assertNull(webService.getLoginId());
			assertEquals(WebUtils.getTheme(), WebUtils.getUserTheme(lg));
			assertSame(WebUtils.getPmChecker(admin), WebUtils.getPmChecker(admin));// one checker per request
			// A successful loginServer sets the login id that webService reports for the bound
			// request, and the org id is read from the logged-in user.
			assertEquals(LoginState.STATE_SUC, lg.loginServer(USER, PW));
			assertEquals(USER, webService.getLoginId());
			assertEquals(ORG, WebUtils.getOrgid(lg));
			// The login is logged out again so no logged-in session is left behind for later
			// tests.
			lg.loginOut(0);
			return null;
		});
	}

	@Test
	void loginStatesForBadAccounts() {
		inRequest(new MockHttpServletRequest(), req -> {
			Login lg = loginService.getLogin(req);
			// A wrong password and an unknown id return the same STATE_PWDFAIL, so the caller
			// cannot tell which of the two failed.
			assertEquals(LoginState.STATE_PWDFAIL, lg.loginServer(USER, "wrong"));
			assertEquals(LoginState.STATE_PWDFAIL, lg.loginServer("t7s_nobody", PW));
			assertEquals(LoginState.STATE_SERVERFAIL, lg.loginServer(OFF, PW));// disabled
			assertFalse(lg.isLogined());
			assertEquals(3, req.getSession().getAttribute(LoginSafe.LAST_LOGIN_STATE));
			return null;
		});
	}

	@Test
	void sessionRegistryInMultiAndSingleLoginMode() throws Exception {
		// With the default policy, two browsers logging in as the same user keep separate sessions
		// and both stay registered under that user.
		WebClient first = loggedIn(USER, PW), second = loggedIn(USER, PW);
		assertEquals(2, sessions.getSessionByLoginId(USER).size());
		assertSame(sessions.getSession(first.sessionId()), sessions.getSessionByLoginId(USER).get(0));
		assertNotNull(sessions.getHttpSession(second.sessionId()));
		assertTrue(sessions.listSessions().contains(sessions.getSession(second.sessionId())));
		// swapPolicy returns the previous policy and sets maxbrowser to false, which the checks
		// below expect to switch to single login per user.
		UserPwdSecurity old = LoginKit.swapPolicy(pwdSecMgr, p -> p.setMaxbrowser(false));
		try {
			WebClient a = loggedIn(USER, PW), b = loggedIn(USER, PW);
			assertEquals(302, a.get(PROTECTED).statusCode());// the older login was logged out
			assertEquals(200, b.get(PROTECTED).statusCode());
			assertEquals(1, sessions.getSessionByLoginId(USER).size());
		} finally {
			pwdSecMgr.setCurrentpwd(old);
			// The session manager's multi-login flag is restored on its own, beside the policy, so
			// later tests do not run in single-login mode.
			sessions.setAllowMultiLogin(old.getMaxbrowser());
		}
	}

	@Test
	void onlineStatistics() throws Exception {
		// Counts are compared with the value read before login because sessions from other tests
		// may still be online.
		int before = sessions.getOnlineSize();
		WebClient b = loggedIn(USER, PW);
		assertEquals(before + 1, sessions.getOnlineSize());
		assertEquals(sessions.getOnlineSize(), sessions.getOnlineSizeIncludeCluster());// one node
		assertEquals(USER, sessions.getLoginMap().get(b.sessionId()));
		assertTrue(sessions.getOnlineOrgSize() >= 1);
		sessions.clearMax();
		// clearMax followed by refreshMax sets the peak to the current count, for example 4 online
		// with before = 3.
		sessions.refreshMax();
		assertEquals(before + 1, sessions.getMax());
		b.get("/eacl/login?action=logout");
		assertEquals(before, sessions.getOnlineSize());
		// After logout the count drops back, and resetMax lowers the peak to it: 4 becomes 3 in
		// the example above.
		sessions.resetMax();
		assertEquals(before, sessions.getMax());
	}

	@Test
	void forceLogoutOfEverySession() throws Exception {
		WebClient user = loggedIn(USER, PW), admin = loggedIn("admin", "admin");
		// loginoutAll ends the admin's session as well as the user's, so both clients are sent
		// away from PROTECTED.
		sessions.loginoutAll();
		assertEquals(302, user.get(PROTECTED).statusCode());
		assertEquals(302, admin.get(PROTECTED).statusCode());
	}

	@Test
	void userAgentAndMobileDeviceRecords() throws Exception {
		WebClient b = new WebClient(port);
		b.get("/eacl/login");
		// Flushed before the query so that the record made by the page visit can be read back by
		// session id.
		agents.flush();
		UserAgentInfo ua = agents.queryBySessionId(b.sessionId());
		assertEquals("Chrome", ua.getBrowserInfo().getName());
		assertEquals("Windows 10", ua.getOsInfo().getName());
		// Width and height are stored on the record found by session id.
		agents.updateBySessionId(b.sessionId(), 1280, 720);
		assertEquals(1280, agents.queryBySessionId(b.sessionId()).getBrowseWidth());

		MockHttpServletRequest phone = new MockHttpServletRequest();
		phone.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 8.0; Pixel 2) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36");
		MobileEntity device = new MobileEntity();
		device.setMobileId("t7s_device");
		device.setBrand("Pixel");
		device.setOs("Android");
		// The phone request is bound while addUserAgent runs, so the record reads the phone's
		// User-Agent and stores the device entity under its own device id.
		UserAgentInfo m = inRequest(phone, req -> agents.addUserAgent(req, device));
		try {
			assertTrue(m.getIsMobileDevice());
			// The description joins the device's brand and OS with a slash.
			assertEquals("Pixel/Android", m.getDesc());
			assertEquals("t7s_device", mobiles.find(m.getDeviceId()).getMobileId());
		} finally {
			// The stored device is removed even when an assertion fails, so the repository keeps
			// no test rows.
			mobiles.remove(m.getDeviceId());
		}
	}

	@Test
	void tenantHelpers() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		// The tenant is read from the session attribute "tenantid" each time, so removing that
		// attribute later turns the same login back into a non-tenant one.
		req.getSession().setAttribute("tenantid", "t7s_tenant");
		inRequest(req, r -> {
			Login lg = loginService.getLogin(r);
			assertTrue(TenantUtil.isTenant(lg));
			assertEquals("t7s_tenant", TenantUtil.getTenantId(lg));
			// convertVfsPath replaces {tenantid} with the tenant id, and with no tenant it drops
			// that segment: "/root/{tenantid}/x" becomes "/root/x".
			assertEquals("/root/t7s_tenant/x", TenantUtil.convertVfsPath(lg, "/root/{tenantid}/x"));
			r.getSession().removeAttribute("tenantid");
			assertFalse(TenantUtil.isTenant(lg));
			assertEquals("/root/x", TenantUtil.convertVfsPath(lg, "/root/{tenantid}/x"));
			return null;
		});
	}
}
