/*
 * Drives the third-party app admin pages as the admin, through the web forms rather than the
 * service. Each test opens an admin session, adds apps with addApp and checks the result through
 * the list action or through SecretKeyService. Apps are removed after each test, so every test
 * starts without t10_app1 and t10_app2.
 */
package com.mellavex.eacl.token;

import static com.mellavex.eacl.RestKit.adminSession;
import static com.mellavex.eacl.RestKit.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellavex.eacl.token.entity.SecretKeyEntity;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** The third-party app (secret key) admin page and its actions, as the admin. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TokenAppAdminTest {
	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private SecretKeyService secretKeyService;

	/**
	 * Besides the given fields, every app is added with a 5 longTime, 7 maxTimes and the
	 * free-login urls t10_a,t10_b, which the list test reads back.
	 */
	private ResponseEntity<String> addApp(HttpHeaders h, String name, String id, String secret, String again) {
		return post(rest, "/eacl/token/add", h, "appName", name, "appId", id, "appSecret", secret, "pwagain", again,
				"longTime", "5", "maxTimes", "7", "freeLoginUrls", "t10_a,t10_b");
	}

	@AfterEach
	void cleanUp() {
		// find guards each remove, since some tests delete their apps themselves and others never
		// create the second one.
		for (String id : new String[] { "t10_app1", "t10_app2" }) {
			if (secretKeyService.find(id) != null) {
				secretKeyService.remove(id);
			}
		}
	}

	@Test
	void adminPageShowsCanManage() {
		ResponseEntity<String> page = rest.exchange("/eacl/token", HttpMethod.GET, new HttpEntity<>(adminSession(rest)), String.class);
		assertEquals(200, page.getStatusCodeValue());
		// The page embeds canManage: true for the admin.
		assertTrue(page.getBody().contains("canManage: true"));
	}

	@Test
	void createdAppIsListedWithItsSecretEncrypted() {
		HttpHeaders h = adminSession(rest);
		assertEquals(200, addApp(h, "t10应用一", "t10_app1", "s1", "s1").getStatusCodeValue());
		JSONObject list = new JSONObject(post(rest, "/eacl/token/refreshDatas", h, "searchValue", "t10_app1").getBody());
		// The search value matches only the app just added, so the list holds exactly one row.
		assertEquals(1, list.getInt("totalCount"));
		JSONObject app = list.getJSONArray("datas").getJSONObject(0);
		assertEquals("t10应用一", app.getString("appName"));
		assertEquals("t10_a,t10_b", app.getString("freeLoginUrls"));
		assertEquals(7, app.getInt("maxTimes"));
		// The listed secret is the stored encrypted form, starting with a brace and not containing
		// the plain secret.
		assertTrue(app.getString("appSecret").startsWith("{") && !app.getString("appSecret").contains("s1"));
	}

	@Test
	void refusesTakenNameOrIdAndUnequalSecrets() {
		HttpHeaders h = adminSession(rest);
		addApp(h, "t10app1", "t10_app1", "s1", "s1");
		// Refused in turn: a taken name, a taken id, a second secret that differs from the first,
		// and a name containing a space. The last assert shows that none of these left an app
		// behind.
		assertEquals(500, addApp(h, "t10app1", "t10_app2", "s1", "s1").getStatusCodeValue());
		assertEquals(500, addApp(h, "t10app2", "t10_app1", "s1", "s1").getStatusCodeValue());
		assertEquals(500, addApp(h, "t10app2", "t10_app2", "s1", "s2").getStatusCodeValue());
		assertEquals(500, addApp(h, "t10 app2", "t10_app2", "s1", "s1").getStatusCodeValue());
		assertNull(secretKeyService.find("t10_app2"));
	}

	@Test
	void editSavesTimesAndFreeLoginUrls() {
		HttpHeaders h = adminSession(rest);
		addApp(h, "t10app1", "t10_app1", "s1", "s1");
		// The edit changes only longTime, maxTimes and free-login urls; the new values are then
		// read back through the service.
		post(rest, "/eacl/token/edit", h, "appId", "t10_app1", "longTime", "30", "maxTimes", "2", "freeLoginUrls", "t10_x");
		SecretKeyEntity app = secretKeyService.find("t10_app1");
		assertEquals(30, app.getLongTime());
		assertEquals(2, app.getMaxTimes());
		assertEquals("t10_x", app.getFreeLoginUrls());
	}

	@Test
	void deletesSeveralApps() {
		HttpHeaders h = adminSession(rest);
		addApp(h, "t10app1", "t10_app1", "s1", "s1");
		addApp(h, "t10app2", "t10_app2", "s1", "s1");
		// The list also names t10_none, which does not exist, and the delete still answers 200.
		assertEquals(200, post(rest, "/eacl/token/delete", h, "appIds", "t10_app1,t10_app2,t10_none").getStatusCodeValue());
		assertNull(secretKeyService.find("t10_app1"));
		assertNull(secretKeyService.find("t10_app2"));
	}

	@Test
	void changesSecretOnlyWithTheOldOne() {
		HttpHeaders h = adminSession(rest);
		addApp(h, "t10app1", "t10_app1", "s1", "s1");
		// A wrong old secret is refused with 500, and the correct one is accepted.
		assertEquals(500, post(rest, "/eacl/token/modifyPwd", h, "appId", "t10_app1", "orpw", "bad", "newpw", "s2", "newpwagain", "s2").getStatusCodeValue());
		assertEquals(200, post(rest, "/eacl/token/modifyPwd", h, "appId", "t10_app1", "orpw", "s1", "newpw", "s2", "newpwagain", "s2").getStatusCodeValue());
		String byKey = "/api/eacl/token/getTokenByKey?appid=t10_app1&appsecret=";
		// After the change only the new secret gets a token: the old one answers 500, the new one
		// 200.
		assertEquals(500, new JSONObject(rest.getForObject(byKey + "s1", String.class)).getInt("status"));
		assertEquals(200, new JSONObject(rest.getForObject(byKey + "s2", String.class)).getInt("status"));
	}
}
