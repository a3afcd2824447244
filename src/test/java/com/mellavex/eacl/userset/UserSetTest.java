/*
 * Covers a user's personal settings and the pages around them: the settings menu, the security
 * page, password change and avatar upload. It also covers theme, the main-frame menu filter, the
 * about and restart pages, a context-stopped listener and QR codes. One ordinary user is created
 * once for the class and shared by all its tests. Most tests go through WebClient against the
 * running server; a few call beans directly with a mock request bound to the current thread and
 * unbind it in finally. Tests that change shared state (password, server config, restart flag,
 * server status) restore it before returning, so their order does not matter.
 */
package com.mellavex.eacl.userset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebClient;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.web.EaclApplicationEvent;
import com.mellavex.ecore.server.EsStatusType;
import com.mellavex.ecore.server.ServerConfigBean;
import com.mellavex.ecore.server.ServerConfigService;
import com.mellavex.ecore.server.ServerEnvironment;
import com.mellavex.eweb.mainframe.MainFrameFilter;
import com.mellavex.eweb.web.RunTimeConfig;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Personal settings, main-frame filter and icon pages, server info and restart, QR code. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UserSetTest {
	/**
	 * SETPW both shows the security page and accepts saves through its cmd parameter.
	 */
	private static final String ORG = "t11s_org", USER = "t11s_user", PW = "t11s_Pw1", SETPW = "/eacl/userset/setpw";

	@LocalServerPort
	private int port;
	@Autowired
	private UserOrgServiceFactory factory;
	@Autowired
	private WebApplicationContext wac;
	@Autowired
	private JdbcTemplate jdbc;

	@BeforeAll
	void addUser() {
		Accounts.addOrg(factory, ORG);
		Accounts.addUser(factory, ORG, USER, PW);
	}

	@AfterAll
	void removeUser() {
		Accounts.remove(factory, ORG, USER);
	}

	private WebClient user() {
		return new WebClient(port, USER, PW);
	}

	@Test
	void personalMenuHidesUkeyAndWechatWithoutTheLicence() {
		String page = user().get("/eacl/userset/usersetting").body();
		assertTrue(page.contains("/eacl/userset/setpw") && page.contains("/eacl/userset/styles"), page);
		// Without those licences the menu leaves out the /eacl/ukey link and the "weixin" entry.
		assertFalse(page.contains("/eacl/ukey") || page.contains("weixin"), page);
	}

	@Test
	void userPmIconPageShowsWhatTheCallerMayView() {
		// The admin sees the free-access icon. The ordinary user, who lacks the view right, gets
		// the page without it.
		assertTrue(new WebClient(port, "admin", "admin").get("/eacl/userpm").body().contains("/eacl/freeaccess"));
		HttpResponse<String> r = user().get("/eacl/userpm");
		assertEquals(200, r.statusCode());
		assertFalse(r.body().contains("/eacl/freeaccess"), r.body());
	}

	@Test
	void profileSavedAndShownOnTheSecurityPage() {
		WebClient w = user();
		// The form enforces a minimum password length of 6.
		assertTrue(w.get(SETPW).body().contains("minlength=\"6\""));
		// index=1 saves the profile (mail, phone, avatar path) and answers "successuserset". In
		// changeMyPassword, index=0 saves the password and answers "success".
		assertEquals("successuserset", w.post(SETPW + "?cmd=save&index=1", "showUserSet", "true", "mail", "t11s@example.com", "tel", "555-0111",
				"headimg", "/root/products/userimages/t11s.png").body());
		String page = w.get(SETPW).body();
		assertTrue(page.contains("t11s@example.com") && page.contains("555-0111") && page.contains("userimages/t11s.png"), page);
		assertEquals(500, w.post(SETPW + "?cmd=save&index=1", "mail", "x").statusCode()); // showUserSet must be sent
	}

	@Test
	void changeMyPassword() {
		WebClient w = user();
		assertEquals("success", w.post(SETPW + "?cmd=save&index=0", "showUserSet", "true", "oldpwd", PW, "pwd", "t11s_Pw2").body());
		// The column holds StrFunc.encryptPassword of the new password, so that encoding is what
		// lookups compare against.
		assertEquals(StrFunc.encryptPassword("t11s_Pw2"), jdbc.queryForObject("SELECT PASSWORD_ FROM EACL_USER WHERE USERID_=?", String.class, USER));
		assertEquals(200, new WebClient(port).login(USER, PW).statusCode()); // the old one is refused
		WebClient again = new WebClient(port, USER, "t11s_Pw2");
		assertEquals(USER, new JSONObject(again.get("/eacl/pmcheck?action=getlogininfo").body()).getString("LOGINID"));
		// Restores PW so the other tests in this shared instance can still log in with it.
		assertEquals("success", again.post(SETPW + "?cmd=save&index=0", "showUserSet", "true", "oldpwd", "t11s_Pw2", "pwd", PW).body());
	}

	@Test
	void uploadAnAvatar() throws Exception {
		WebClient w = user();
		// A QR image from the server serves as a real PNG to upload.
		byte[] png = w.bytes("/eacl/genqrcode?content=t11").body();
		// The name has a directory part, but the returned url keeps only the base name. The base
		// name is prefixed and joined to the prefix by an underscore, under userimages.
		JSONObject ok = new JSONObject(w.upload(SETPW + "?cmd=upload", "dir/t11s_head.png", png).body());
		assertEquals("ok", ok.getString("status"));
		assertTrue(ok.getString("url").matches("/root/products/userimages/[^/]+_t11s_head\\.png"), ok.getString("url"));
		// A .txt name is refused. 1536 × 1024 bytes is 1.5 MB, over the 1MB limit named in the
		// message.
		assertEquals("error", new JSONObject(w.upload(SETPW + "?cmd=upload", "t11s.txt", png).body()).getString("status"));
		JSONObject big = new JSONObject(w.upload(SETPW + "?cmd=upload", "t11s_big.png", new byte[1536 * 1024]).body());
		assertEquals("上传的文件超过1MB", big.getString("msg"));
	}

	@Test
	void dismissThePasswordPrompt() throws Exception {
		// MockMvc on the same context lets the test pass in its own session and inspect it
		// afterwards, which WebClient does not allow.
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(wac).build();
		for (String cmd : new String[] { "cancel", "close" }) {
			MockHttpSession s = new MockHttpSession();
			// Both cancel and close must remove this session flag, which prompts the user to set a
			// password.
			s.setAttribute("eacl_shouldsetpwd", "{\"isCheck\":true}");
			mvc.perform(MockMvcRequestBuilders.post(SETPW).param("cmd", cmd).session(s));
			assertNull(s.getAttribute("eacl_shouldsetpwd"), cmd);
		}
	}

	@Test
	void themeAndHomePortal() {
		WebClient w = user();
		// The saved theme and portal URL must come back as form values, and coolblue must be
		// listed among the themes.
		assertEquals(200, w.post("/eacl/userset/styles?action=save", "theme", "coolblue", "portalurl", "/t11s/portal", "portaltype", "1").statusCode());
		String page = w.get("/eacl/userset/styles").body();
		assertTrue(page.contains("value=\"coolblue\"") && page.contains("value=\"/t11s/portal\"") && page.contains("\"name\":\"coolblue\""), page);
	}

	@Autowired
	private MainFrameFilter mainFrameFilter;
	@Autowired
	private ServerConfigService serverConfig;

	@Test
	void paidEntriesAreHiddenOnlyWhenIsShowPayIsFalse() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		// Binding the mock request to the thread lets WebUtils.getLogin and the filter find this
		// login. The finally resets it so later code on this thread sees no request.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req));
		Login lg = WebUtils.getLogin(req);
		lg.loginWithOutPwd(USER);
		ServerConfigBean showPay = new ServerConfigBean();
		try {
			JSONObject paid = new JSONObject().put("anthorkey", "t11paid");
			// true from filter means the entry is hidden, which happens only once isShowPay is
			// saved as false.
			assertFalse(mainFrameFilter.filter(paid)); // paid features are shown unless isShowPay=false
			showPay.setProperty("isShowPay", "false");
			serverConfig.save(showPay);
			assertTrue(mainFrameFilter.filter(paid));
		} finally {
			// Saving the property as null takes the override out again.
			showPay.setProperty("isShowPay", null);
			serverConfig.save(showPay);
			lg.loginOut(0);
			RequestContextHolder.resetRequestAttributes();
		}
	}

	@Autowired
	private PmService pms;

	@Test
	void mainFrameMenuShowsTheEntriesTheUserMayView() {
		// Counts entries as the number of "<li>" pieces minus one. A page with two "<li>" splits
		// into 3 pieces, giving 2; admin must see 12.
		assertEquals(12, new WebClient(port, "admin", "admin").get("/welcome.do").body().split("<li>").length - 1);
		// Grants the user view on the orgcfg and orgset resources, so those two entries join the
		// personal ones.
		pms.savePm(PmHost.createPmHost(USER, AuthType.USER.getType()), List.of(new Permission("EACL$16$orgcfg", "view", USER, 0, "admin"),
				new Permission("EACL$16$orgset", "view", USER, 0, "admin")));
		String page = user().get("/welcome.do").body();
		assertTrue(page.contains("/eacl/orgcfg\"") && page.contains("/eacl/orgset\"") && page.contains("eacl/commonjs/logininfo.js"), page);
		assertEquals(6, page.split("<li>").length - 1, page); // the two and the four personal EACL$9$ entries everyone sees
	}

	@Test
	void aboutAndDeveloperPages() {
		WebClient w = user();
		HttpResponse<String> about = w.get("/eacl/serverinfo");
		assertEquals(200, about.statusCode());
		// The about page must reference the logo image and must not contain the quoted text; the
		// developer view must contain its quoted text.
		assertTrue(about.body().contains("eacl/images/companylogo.png") && !about.body().contains("未注册版"), about.body());
		assertTrue(w.get("/eacl/serverinfo?action=developer").body().contains("访问控制模块开发组"));
	}

	@Autowired
	private ServerEnvironment env;
	@Autowired
	private EaclApplicationEvent stoppedListener;

	@Test
	void softRestartIsOnlyForAnAdminWithoutOrg() {
		// The refusal comes as a status field in the JSON body, not as the HTTP status.
		JSONObject r = new JSONObject(user().post("/eacl/setupserver").body());
		assertEquals(500, r.getInt("status"));
		assertTrue(r.getString("message").contains("无权限"));
	}

	@Test
	void restartPageWhileRestartingElseIndex() {
		// A static flag: while set, /eacl/restart serves the restart page to anyone, and other
		// pages such as SETPW redirect to the static restart.html. The finally clears it so other
		// tests are unaffected.
		RunTimeConfig.setRestarting(true);
		try {
			WebClient anyone = new WebClient(port);
			HttpResponse<String> page = anyone.get("/eacl/restart");
			assertEquals(200, page.statusCode());
			assertTrue(page.body().contains("正在重启"));
			assertTrue(anyone.get("/erestart/eacl/restart/restart.html").body().contains("eacl/restart\""));
			assertTrue(anyone.get(SETPW).headers().firstValue("Location").orElse("").endsWith("erestart/eacl/restart/restart.html"));
		} finally {
			RunTimeConfig.setRestarting(false);
		}
		// With the flag cleared, /eacl/restart redirects to /index.html.
		HttpResponse<String> r = user().get("/eacl/restart");
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/index.html"));
	}

	@Test
	void contextStoppedMarksTheServerRestarting() {
		assertTrue(env.isReady());
		try {
			// Given a stopped event for the test's own context, the listener turns readiness off.
			// The finally sets READY again, because the same context serves later tests.
			stoppedListener.onApplicationEvent(new ContextStoppedEvent((ConfigurableApplicationContext) wac));
			assertFalse(env.isReady());
		} finally {
			env.setStatus(EsStatusType.READY);
		}
	}

	@Test
	void qrCodeOfATextWithLocalhostRewritten() throws Exception {
		WebClient w = user();
		assertEquals("t11 text", qr(w, "t11 text"));
		// The endpoint replaces localhost with SecurityFunc.getAddress() and keeps the scheme,
		// port and path.
		assertEquals("http://" + SecurityFunc.getAddress() + ":8080/t11", qr(w, "http://localhost:8080/t11"));
	}

	/**
	 * Fetches the image, checks it is a PNG, and decodes it back to text with zxing, so tests
	 * compare content rather than image bytes.
	 */
	private static String qr(WebClient w, String content) throws Exception {
		HttpResponse<byte[]> r = w.bytes("/eacl/genqrcode?content=" + URLEncoder.encode(content, StandardCharsets.UTF_8));
		assertEquals(200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("image/png"));
		BinaryBitmap bm = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(r.body())))));
		return new QRCodeReader().decode(bm).getText();
	}
}
