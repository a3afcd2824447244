/*
 * Drives the running server through WebClient, one client per browser with its own session. An org
 * and a password user are created before each test and removed after it. The tests cover the login
 * page, login and logout, lockout after repeated wrong passwords, the captcha, post-login password
 * prompts, the login info endpoint, the login gate for protected URLs, session id rotation and
 * client permission checks. The built-in admin logs in with admin/admin, and the password policy
 * is swapped and restored in finally.
 */
package com.mellavex.eacl.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebClient;
import com.mellavex.eacl.action.ActionLogin;
import com.mellavex.eacl.user.LoginPwdStateService;
import com.mellavex.eacl.user.UserPwdSecurity;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.ecore.server.ServerConfigBean;
import com.mellavex.ecore.server.ServerConfigService;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** The login and session jobs a user reaches over HTTP, each run as a new browser would. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LoginWebJobsTest {
	/**
	 * PROTECTED is a page that needs a login; it shows whether a session is logged in.
	 */
	private static final String ORG = "t7w_org", USER = "t7w_user", PW = "Pw-t7w-1", PROTECTED = "/eacl/orgmgr?action=browseOrgs";

	@LocalServerPort
	int port;
	@Autowired
	UserOrgServiceFactory usf;
	@Autowired
	UserPwdSecurityMgr pwdSecMgr;
	@Autowired
	LoginPwdStateService pwdStates;
	@Autowired
	SessionManager sessions;
	@Autowired
	ServerConfigService serverConfig;

	@BeforeEach
	void addAccount() {
		Accounts.addOrg(usf, ORG);
		// The password was last changed 100 days ago, so the 90-day expiry policy in
		// promptAfterLogin counts it as expired.
		Accounts.addUser(usf, ORG, USER, PW, true, 100);
	}

	@AfterEach
	void removeAccount() {
		Accounts.remove(usf, ORG, USER);
		pwdStates.deleteLoginPwdState(USER);
	}

	private WebClient browser() {
		return new WebClient(port);
	}

	private static JSONObject json(HttpResponse<String> r) {
		return new JSONObject(r.body());
	}

	@Test
	void loginPageForDesktopAndMobile() throws Exception {
		HttpResponse<String> page = browser().get("/eacl/login");
		assertEquals(200, page.statusCode());
		// The same path serves a page for an iPhone User-Agent, checked here for its pw field.
		assertTrue(page.body().contains("name=\"loginid\"") && page.body().contains("action=\"/eacl/login\""));
		HttpResponse<String> mobile = browser().get("/eacl/login", "User-Agent",
				"Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 Mobile/15E148 Safari/604.1");
		assertEquals(200, mobile.statusCode());
		assertTrue(mobile.body().contains("name=\"pw\""));
	}

	@Test
	void adminAndUserLogInAndAWrongPasswordIsRefused() throws Exception {
		WebClient admin = browser();
		HttpResponse<String> r = admin.login("admin", "admin");
		// A successful form login answers with a redirect, and a failed one with the login page
		// and status 200.
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().endsWith("/welcome.do"));
		assertTrue(json(admin.get("/eacl/pmcheck?action=getlogininfo")).getBoolean("ISADMIN"));

		WebClient user = browser();
		r = user.post("/eacl/login", "loginid", USER, "pw", "wrong");
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("登录失败"));
		// After the failed attempt the session is still not logged in, so the protected page
		// redirects.
		assertEquals(302, user.get(PROTECTED).statusCode());
		r = user.post("/eacl/login", "loginid", USER, "pw", PW, "forward", "/eacl/pmcheck?action=getlogininfo");
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().endsWith("/eacl/pmcheck?action=getlogininfo"));
		assertEquals(USER, json(user.get("/eacl/pmcheck?action=getlogininfo")).getString("LOGINID"));
		r = browser().post("/eacl/login", "loginid", USER, "pw", PW, "forward", "http://example.com/");
		assertTrue(r.headers().firstValue("Location").get().endsWith("/welcome.do"));// no other site
	}

	@Test
	void wrongPasswordsLockTheAccountAfterThePolicyCountAndSuccessResetsTheCount() throws Exception {
		String id = "t7w_lock";// locked for the policy's wait time, so an account of its own
		Accounts.addUser(usf, ORG, id, PW, true, 0);
		try {
			// The policy must allow at least two wrong passwords, so that times-1 failures stay
			// below the lock.
			int times = pwdSecMgr.getCurrentpwd().getPwderrortimes();
			assertTrue(times > 1);
			WebClient b = browser();
			for (int i = 1; i < times; i++)
				b.login(id, "wrong");
			// After times-1 failures a success clears the counter, so the next times-1 failures
			// again stay short of a lock.
			assertEquals(302, b.login(id, PW).statusCode());// the count starts again
			b.get("/eacl/login?action=logout");
			for (int i = 1; i < times; i++)
				assertEquals(200, b.login(id, "wrong").statusCode());
			assertEquals(302, b.login(id, PW).statusCode());
			b.get("/eacl/login?action=logout");
			// Exactly times failures reach the count and lock the account, so even the right
			// password then gets the login page.
			for (int i = 0; i < times; i++)
				b.login(id, "wrong");
			HttpResponse<String> r = b.login(id, PW);// the policy's count reached: locked
			assertEquals(200, r.statusCode());
			assertTrue(r.body().contains("登录失败"));
		} finally {
			Accounts.removeUsers(usf, ORG, id);
		}
	}

	@Test
	void logout() throws Exception {
		WebClient b = browser();
		b.login(USER, PW);
		assertEquals(200, b.get(PROTECTED).statusCode());
		HttpResponse<String> r = b.get("/eacl/login?action=logout");
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("name=\"loginid\""));
		assertEquals(302, b.get(PROTECTED).statusCode());
		b.login(USER, PW);
		r = b.get("/eacl/login?action=logout&url=/eacl/login.do");
		assertTrue(r.headers().firstValue("Location").get().endsWith("/eacl/login.do"));
	}

	@Test
	void captchaImageAndItsCheck() throws Exception {
		WebClient b = browser();
		HttpResponse<byte[]> img = b.bytes("/eacl/verifycode");
		assertEquals(200, img.statusCode());
		assertNotNull(ImageIO.read(new ByteArrayInputStream(img.body())));
		String text = (String) sessions.getHttpSession(b.sessionId()).getAttribute(VerifyImage.VERIFY_IMAGE_KEY);
		// The session holds the four-character text. The check accepts it in lower case, and a
		// wrong text gives fail.
		assertEquals(4, text.length());
		assertEquals("fail", b.get("/eacl/verifycode?action=verifyImage&imgtext=0000").body());
		assertEquals("suc", b.get("/eacl/verifycode?action=verifyImage&imgtext=" + text.toLowerCase()).body());
	}

	@Test
	void promptAfterLogin() throws Exception {
		ServerConfigBean noWarnYet = new ServerConfigBean();
		noWarnYet.setProperty("lisence_warndate", null);
		serverConfig.save(noWarnYet);
		WebClient admin = browser();
		admin.login("admin", "admin");
		JSONObject j = json(admin.get("/eacl/commonjs/checkoldpwd"));
		assertTrue(j.getBoolean("isCheck"));
		assertEquals(0, j.getInt("licWarnDay"));// the licence stand-in ends the day the server started
		assertFalse(json(admin.get("/eacl/commonjs/checkoldpwd")).getBoolean("isCheck"));// once per login

		// The policy forces a change at first login and expires passwords after 90 days. USER has
		// never logged in and has a 100-day-old password, so it first gets the forced first-login
		// prompt.
		UserPwdSecurity old = LoginKit.swapPolicy(pwdSecMgr, p -> {
			p.setFirstlogin(true);
			p.setPwdexpired(90);
		});
		try {
			WebClient user = browser();
			user.login(USER, PW);
			j = json(user.get("/eacl/commonjs/checkoldpwd"));
			assertEquals(-1, j.getInt("licWarnDay"));
			assertTrue(j.getJSONObject("data").getBoolean("isForce"));
			assertTrue(j.getJSONObject("data").getString("message").contains("首次登录"));

			// With the state marked normal, only the expiry rule applies, which prompts without
			// forcing. doclose then ends the check for this login.
			pwdStates.setPwdNormal(USER);
			user = browser();
			user.login(USER, PW);
			j = json(user.get("/eacl/commonjs/checkoldpwd")).getJSONObject("data");
			assertTrue(j.getString("message").contains("当前密码已过期"));
			assertFalse(j.getBoolean("isForce"));
			user.get("/eacl/commonjs/checkoldpwd?action=doclose");
			assertFalse(json(user.get("/eacl/commonjs/checkoldpwd")).getBoolean("isCheck"));
		} finally {
			pwdSecMgr.setCurrentpwd(old);
		}
	}

	@Test
	void whoAmI() throws Exception {
		WebClient b = browser();
		b.login(USER, PW);
		JSONObject me = json(b.get("/eacl/pmcheck?action=getlogininfo"));
		assertEquals(USER, me.getString("LOGINID"));
		assertFalse(me.getBoolean("ISADMIN"));
		assertEquals(USER, me.getJSONObject("USER").getString("userid"));
		// The login info carries the user record without its password, plus the org the user
		// belongs to.
		assertFalse(me.getJSONObject("USER").has("password"));
		assertEquals(ORG, me.getJSONObject("ORG").getString("orgid"));
		WebClient admin = browser();
		admin.login("admin", "admin");
		assertFalse(json(admin.get("/eacl/pmcheck?action=getlogininfo")).has("USER"));// the built-in admin has no org
	}

	@Test
	void loginGate() throws Exception {
		WebClient b = browser();
		// Without a login, pages redirect to login.do, while an XMLHttpRequest gets 401 instead of
		// the redirect.
		HttpResponse<String> r = b.get(PROTECTED);
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().endsWith("/eacl/login.do"));
		assertEquals(401, b.get(PROTECTED, "X-Requested-With", "XMLHttpRequest").statusCode());
		assertTrue(b.get("/eacl/login.do").body().contains("name=\"loginid\""));// a free URL
		assertEquals(302, b.get("/eacl/orgmgr.png.do?action=browseOrgs").statusCode());// a free file type counts at the path's end only
		assertEquals(404, b.get("/eacl/orgmgr.css?action=browseOrgs").statusCode());// a file path does not reach a page
		assertEquals(302, b.get("/").statusCode());
		b.login(USER, PW);
		r = b.get(PROTECTED);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("<orginfo"));
		assertEquals(200, browser().get(PROTECTED + "&loginid=" + USER + "&pw=" + PW).statusCode());// auto login by parameters
	}

	@Test
	void sessionIdIsRotatedAtLoginWithItsAttributes() throws Exception {
		WebClient b = browser();
		b.get(PROTECTED);
		String before = b.sessionId();
		b.login(USER, PW);
		String after = b.sessionId();
		// Logging in rotates the session id. The old id no longer has a session, the new one holds
		// USER's login, and the page requested before login is still stored in the new session.
		assertNotEquals(before, after);
		assertNull(sessions.getSession(before));
		assertEquals(USER, sessions.getSession(after).getId());
		assertEquals(PROTECTED, sessions.getHttpSession(after).getAttribute(ActionLogin.ESENFACE_LOGIN_FOR_PAGE));
	}

	@Test
	void clientSidePermissionChecks() throws Exception {
		WebClient user = browser(), admin = browser();
		user.login(USER, PW);
		admin.login("admin", "admin");
		// oper lists three operations and the answer has one value per operation. The ordinary
		// user, with no grants, gets false for each, and the admin gets true.
		String check = "/eacl/pmcheck?action=check&rid=EACL%2416%24userorg&oper=view,edit-1,view%26edit";
		assertEquals("false,false,false", user.get(check).body().trim());
		assertEquals("true,true,true", admin.get(check).body().trim());
		String multi = "/eacl/pmcheck?action=multicheck&rid=EACL%2416%24userorg,EACL%2416%24rolemgr&oper=view,edit-1";
		assertEquals("false,false", user.get(multi).body().trim());
		assertEquals("true,true", admin.get(multi).body().trim());
		assertEquals("false,false", user.get("/eacl/pmcheck?action=getOrgpm").body().trim());
		assertEquals("false", user.get("/eacl/pmcheck?action=getOrgpm&oper=denygrant").body().trim());
		assertEquals("true,true", admin.get("/eacl/pmcheck?action=getOrgpm").body().trim());
		// Several resource ids with a single operation are rejected with an error message.
		assertTrue(user.get("/eacl/pmcheck?action=check&rid=EACL%2416%24userorg,EACL%2416%24rolemgr&oper=view").body().contains("资源id大于1时与操作数不匹配"));
	}
}
