/*
 * Checks UKey handling under a licence without UKey: the service reports UKey off, the user
 * mapping has no ukey property, and the UKey login and bind endpoints refuse. To reach the code
 * behind the licence check, ukeyOn sets the private isUseUkey flag by reflection, adds the ukey
 * property to the user mapping file, and calls reInit. ukeyOff runs UkeyServiceImpl.init, which
 * turns both back off, and then calls reInit again. One test instance shares the user made in
 * @BeforeAll. ukeyOn and ukeyOff must stay paired in try/finally, or later tests would see UKey
 * on.
 */
package com.mellavex.eacl.userset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.Login;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebClient;
import com.mellavex.eacl.login.EsLogin;
import com.mellavex.eacl.login.LoginState;
import com.mellavex.eacl.org.OrgConst;
import com.mellavex.eacl.ukey.UkeyService;
import com.mellavex.eacl.ukey.impl.UkeyServiceImpl;
import com.mellavex.eacl.util.VfsHelper;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.util.ReflectionTestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * UKey. The licence has no UKey, so the program keeps UKey off and refuses the UKey login; the code
 * behind that check runs here on the mapping UkeyServiceImpl.init sets up when the licence has UKey.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UkeyTest {
	/**
	 * KEY is the serial number bound in the test; PW is both the login password and the digest
	 * sent to the UKey login.
	 */
	private static final String ORG = "t11k_org", USER = "t11k_user", PW = "t11k_Pw1", KEY = "T11K-KEY-1";

	@LocalServerPort
	private int port;
	@Autowired
	private UserOrgServiceFactory factory;
	@Autowired
	private UkeyService ukey;

	@BeforeAll
	void addUser() {
		Accounts.addOrg(factory, ORG);
		Accounts.addUser(factory, ORG, USER, PW);
	}

	@AfterAll
	void removeUser() {
		Accounts.remove(factory, ORG, USER);
	}

	@Test
	void ukeyStaysOffWithoutTheLicence() {
		assertFalse(ukey.isUseUkey());
		assertNull(factory.getUserService().getEntityInfo().getProperty("ukey"));
	}

	@Test
	void ukeyLoginAndBindingAreRefusedByTheProgram() {
		WebClient w = new WebClient(port);
		// The UKey login is refused. After a normal login the bind is refused too, yet the session
		// stays logged in as USER.
		assertEquals(500, w.post("/eacl/ukeylogin?action=ukeylogin", "serialNo", KEY, "digest", PW).statusCode());
		w.login(USER, PW);
		assertEquals(500, w.post("/eacl/ukey/bindukey", "ukeyno", KEY).statusCode());
		assertEquals(USER, new org.json.JSONObject(w.get("/eacl/pmcheck?action=getlogininfo").body()).getString("LOGINID"));
	}

	@Test
	void myUkeyPage() {
		HttpResponse<String> r = new WebClient(port, USER, PW).get("/eacl/ukey");
		assertEquals(200, r.statusCode());
		// Even with UKey off, the page offers a non-admin the option to bind.
		assertTrue(r.body().contains("isAdmin=false canBindUkey=true"), r.body());
	}

	@Test
	void bindLogInAndChangePinBehindTheLicenceCheck() {
		ukeyOn();
		try {
			WebClient w = new WebClient(port, USER, PW);
			// The bind only succeeds because ukeyOn switched UKey on and reInit added the ukey
			// field.
			assertEquals(200, w.post("/eacl/ukey/bindukey", "ukeyno", KEY).statusCode());
			assertTrue(w.get("/eacl/ukey").body().contains(KEY));
			assertEquals(USER, ukey.getUserInfo(KEY).getId());
			// checkUkey throws when the key belongs to another user and passes for its owner.
			assertThrows(RuntimeException.class, () -> ukey.checkUkey(KEY, "admin"));
			ukey.checkUkey(KEY, USER);

			// Login.loginServerByUkey refuses first (no UKey in the licence); what it then runs:
			Login lg = EsLogin.makeUserLogin(null);
			// A wrong password gives STATE_UEYPWDFAIL. The right password for the key's user gives
			// STATE_SUC and marks the login as a UKey login.
			assertEquals(LoginState.STATE_UEYPWDFAIL, ReflectionTestUtils.invokeMethod(lg, "login", USER, "wrong", 1));
			assertThrows(RuntimeException.class, () -> lg.loginServerByUkey(USER, PW));
			assertEquals(LoginState.STATE_SUC, ReflectionTestUtils.invokeMethod(lg, "login", ukey.getUserInfo(KEY).getId(), PW, 1));
			assertTrue(lg.isUKeyLogin());

			assertEquals(200, w.post("/eacl/ukey/modifypin", "serialNo", KEY).statusCode());
		} finally {
			ukeyOff();
		}
	}

	/** What UkeyServiceImpl.init does when the licence has UKey: UKey in use, and the user mapping gets the ukey field. */
	private void ukeyOn() {
		// Setting the field directly skips the licence check that init would make.
		ReflectionTestUtils.setField(ukey, "isUseUkey", true);
		// Appends the property that init adds (name ukey, column UKEY_, type C, length 100,
		// nullable) to the first properties element. The file is saved back through VfsHelper, so
		// reInit rebuilds the user service with the new field.
		Document doc = VfsHelper.loadConfigFile(OrgConst.getUserMapping());
		Element p = doc.createElement("property");
		p.setAttribute("name", "ukey");
		p.setAttribute("field", "UKEY_");
		p.setAttribute("type", "C");
		p.setAttribute("length", "100");
		p.setAttribute("nullable", "true");
		doc.getElementsByTagName("properties").item(0).appendChild(p);
		VfsHelper.saveConfigFile2Vfs(OrgConst.getUserMapping(), doc);
		factory.reInit();
	}

	/** UkeyServiceImpl.init with the licence as it is turns UKey off and takes the field out again. */
	private void ukeyOff() {
		((UkeyServiceImpl) ukey).init();
		// reInit after init, so the factory drops the ukey field again.
		factory.reInit();
	}
}
