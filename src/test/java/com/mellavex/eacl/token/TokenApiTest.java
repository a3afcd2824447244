/*
 * Exercises the token REST API end to end: issuing tokens to apps and users, signing urls,
 * checking and refreshing tokens, and the filter that lets a token-and-sign request through
 * without a session. Setup adds one user and three apps, each with a different free-login url
 * setting, and teardown removes every token issued to them along with the apps and the user. The
 * helpers api and data read the JSON envelope; sign asks the server for an esensign; call sends
 * the token and sign as headers to the LIST url. Tokens are checked both through the API and
 * directly through TokenService, and grants through a PmChecker.
 */
package com.mellavex.eacl.token;

import static com.mellavex.eacl.RestKit.adminSession;
import static com.mellavex.eacl.RestKit.post;
import static com.mellavex.eacl.RestKit.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.PmFactory;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.token.entity.SecretKeyEntity;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** Tokens, signs, the token filter, free-login interface urls and REST grants. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TokenApiTest {
	/**
	 * The url every token call and most signs target. A sign only covers the url it was made for.
	 */
	static final String LIST = "/eacl/token/refreshDatas";

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private TokenService tokenService;
	@Autowired
	private TokenSignService signService;
	@Autowired
	private SecretKeyService secretKeyService;
	@Autowired
	private UserOrgServiceFactory userOrg;
	@Autowired
	private PmFactory pmFactory;

	@BeforeAll
	void addUserAndApps() {
		Accounts.addOrg(userOrg, "t10_o1");
		// The stored password is encrypted, while the tests log in with the plain pw1.
		Accounts.addUser(userOrg, "t10_o1", "t10_u1", StrFunc.encryptPassword("pw1"));
		// The three apps differ only in free-login urls: one names eacl_permission, one names the
		// unregistered t10_none, and one has none.
		addApp("t10_free", "eacl_permission");
		addApp("t10_unreg", "t10_none");
		addApp("t10_plain", "");
	}

	private void addApp(String id, String freeLoginUrls) {
		// Tokens issued to this app start with 5 remaining uses, as
		// appGetsTokenWithIdAndSecretOnly asserts.
		SecretKeyEntity app = new SecretKeyEntity(id, id, StrFunc.encryptPassword("s1"), 5, 5);
		app.setFreeLoginUrls(freeLoginUrls);
		secretKeyService.add(app);
	}

	@AfterAll
	void removeAll() {
		// The LIKE pattern t10_% matches all three apps' ids, and the userid clause catches tokens
		// issued to the test user.
		tokenService.findAll(null, new Expression("appid like ? or userid = ?"), "t10_%", "t10_u1").list()
				.forEach(t -> tokenService.remove(t.getId()));
		secretKeyService.remove("t10_free");
		secretKeyService.remove("t10_plain");
		secretKeyService.remove("t10_unreg");
		Accounts.remove(userOrg, "t10_o1", "t10_u1");
	}

	private JSONObject api(String url) {
		return new JSONObject(rest.getForObject("/api/eacl/token/" + url, String.class));
	}

	/**
	 * Fails the test unless the envelope's status is 200, and returns its data object.
	 */
	private JSONObject data(String url) {
		JSONObject r = api(url);
		assertEquals(200, r.getInt("status"), r.toString());
		return r.getJSONObject("data");
	}

	private String sign(String token, String userid) {
		return sign(token, LIST, userid);
	}

	private String sign(String token, String url, String userid) {
		// The userid is only sent when given. App tokens need it, because a sign without a user is
		// refused for them.
		String[] kv = userid == null ? new String[] { "token", token, "url", url } : new String[] { "token", token, "url", url, "userid", userid };
		return new JSONObject(post(rest, "/api/eacl/token/getSign", new HttpHeaders(), kv).getBody()).getJSONObject("data").getString("esensign");
	}

	/** A request with token and sign headers and no session; POST so that a refused token answers with its error. */
	private String call(String token, String sign, String query) {
		HttpHeaders h = new HttpHeaders();
		h.add("esentoken", token);
		h.add("esensign", sign);
		// String.valueOf turns an empty response body into the text "null" instead of failing on
		// it.
		return String.valueOf(rest.exchange(LIST + query, HttpMethod.POST, new HttpEntity<>(h), String.class).getBody());
	}

	private int state(String token) {
		return data("checkToken?token=" + token).getInt("state");
	}

	@Test
	void appGetsTokenWithIdAndSecretOnly() {
		JSONObject t = data("getTokenByKey?appid=t10_plain&appsecret=s1");
		// The issued token is stored with type 2 and with the app's 5 uses.
		assertEquals(2, tokenService.find(t.getString("esentoken")).getType());
		assertEquals(5, tokenService.find(t.getString("esentoken")).getRemainTimes());
		// A wrong secret and an unknown app id are both refused with status 500.
		assertEquals(500, api("getTokenByKey?appid=t10_plain&appsecret=s2").getInt("status"));
		assertEquals(500, api("getTokenByKey?appid=t10_none&appsecret=s1").getInt("status"));
	}

	@Test
	void userGetsTokenWithPassword() {
		assertEquals("admin", tokenService.find(data("getTokenByUser?userid=admin&pwd=admin").getString("esentoken")).getUserid());
		// maxTimes sets the token's remaining uses, here 3.
		JSONObject t = data("getTokenByUser?userid=t10_u1&pwd=pw1&maxTimes=3");
		assertEquals(3, tokenService.find(t.getString("esentoken")).getRemainTimes());
		assertEquals(500, api("getTokenByUser?userid=t10_u1&pwd=bad").getInt("status"));
	}

	@Test
	void currentLoginGetsTokenAndSign() {
		String url = "getTokenByLogin?url=" + LIST;
		// With the admin's session cookies, the call returns a token for the logged-in user plus a
		// sign for the given url. The same call without a session, checked next, is refused.
		JSONObject d = new JSONObject(rest.exchange("/api/eacl/token/" + url, HttpMethod.GET, new HttpEntity<>(adminSession(rest)), String.class).getBody()).getJSONObject("data");
		assertEquals(d.getString("esentoken") + "," + LIST, signService.decodeSign(d.getString("esensign")));
		assertEquals(500, api(url).getInt("status"));
	}

	@Test
	void signsUrlWithUserForAppTokens() {
		String user = data("getTokenByUser?userid=t10_u1&pwd=pw1").getString("esentoken");
		String app = data("getTokenByKey?appid=t10_plain&appsecret=s1").getString("esentoken");
		// A decoded sign is the token and the url joined by commas, with the user id appended only
		// for an app token.
		assertEquals(user + "," + LIST, signService.decodeSign(sign(user, null)));
		assertEquals(app + "," + LIST + ",t10_u1", signService.decodeSign(sign(app, "t10_u1")));
		assertEquals(500, new JSONObject(post(rest, "/api/eacl/token/getSign", new HttpHeaders(), "token", app, "url", LIST).getBody()).getInt("status"));
		// Dropping the first character leaves a sign that no longer decodes, and decodeSign
		// throws.
		assertThrows(RuntimeException.class, () -> signService.decodeSign(sign(user, null).substring(1)));
	}

	@Test
	void checkSpendsNothingAndRefreshRestoresUses() {
		JSONObject t = data("getTokenByUser?userid=admin&pwd=admin&maxTimes=1");
		String token = t.getString("esentoken");
		// Checking twice returns 1 both times, showing that checkToken spends none of the single
		// use.
		assertEquals(1, state(token));
		assertEquals(1, state(token));
		call(token, sign(token, null), "");
		// After the one permitted call, the state becomes 3.
		assertEquals(3, state(token));
		// Refreshing returns the same token id and puts the state back to 1.
		assertEquals(token, data("refreshToken?refreshToken=" + t.getString("refreshToken")).getString("esentoken"));
		assertEquals(1, state(token));
		// Unknown tokens report 2, and a token issued with longTime=0 reports 4 at once.
		assertEquals(2, state("t10_none"));
		assertEquals(4, state(data("getTokenByUser?userid=admin&pwd=admin&longTime=0").getString("esentoken")));
		assertEquals(500, api("refreshToken?refreshToken=t10_none").getInt("status"));
	}

	@Test
	void invalidatedTokenIsRefused() {
		String token = data("getTokenByUser?userid=admin&pwd=admin").getString("esentoken");
		String sign = sign(token, null);
		// After invalidToken, the token reports 2, the same as an unknown one, and the filter
		// refuses the already-made sign.
		assertEquals(200, api("invalidToken?esentoken=" + token).getInt("status"));
		assertEquals(2, state(token));
		assertEquals(500, new JSONObject(call(token, sign, "")).getInt("status"));
	}

	@Test
	void validTokenPassesWithoutSessionUntilUsedUpOrExpired() {
		// With empty headers and no session the filter does not pass the request, so no datas list
		// comes back.
		assertFalse(call("", "", "").startsWith("{\"datas\""));
		String token = data("getTokenByUser?userid=admin&pwd=admin&maxTimes=1").getString("esentoken");
		String sign = sign(token, null);
		assertTrue(call(token, sign, "").startsWith("{\"datas\""));
		// The second call with a one-use token is refused, with a message about the remaining
		// count.
		assertTrue(new JSONObject(call(token, sign, "")).getString("message").contains("次数为0"));
		String old = data("getTokenByUser?userid=admin&pwd=admin&longTime=0").getString("esentoken");
		// A token with longTime=0 is refused with a message about its time limit.
		assertTrue(new JSONObject(call(old, sign(old, null), "")).getString("message").contains("时长"));
		String other = data("getTokenByUser?userid=admin&pwd=admin").getString("esentoken");
		// A sign made for one token is refused when sent with another token.
		assertEquals(500, new JSONObject(call(other, sign, "")).getInt("status"));
	}

	@Test
	void appTokenLogsInAsTheSignedUser() {
		String token = data("getTokenByKey?appid=t10_plain&appsecret=s1").getString("esentoken");
		String sign = sign(token, "admin");
		// A sign naming admin is refused when the request carries no userid, passes with
		// userid=admin, and is refused for a user that does not exist.
		assertEquals(500, new JSONObject(call(token, sign, "")).getInt("status"));
		assertTrue(call(token, sign, "?userid=admin").startsWith("{\"datas\""));
		String ghost = sign(token, "t10_ghost");
		assertEquals(500, new JSONObject(call(token, ghost, "?userid=t10_ghost")).getInt("status"));
	}

	@Test
	void registeredInterfaceUrlIsCallableWithoutLogin() {
		String api = "/api/eacl/permission";
		// The same save is tried for both apps. Only t10_free has the called interface registered,
		// so only its call may grant.
		for (String app : new String[] { "t10_unreg", "t10_free" }) {
			String token = data("getTokenByKey?appid=" + app + "&appsecret=s1").getString("esentoken");
			HttpHeaders h = new HttpHeaders();
			h.add("esentoken", token);
			h.add("esensign", sign(token, api, "t10_ghost"));
			String r = post(rest, api + "?action=save&noauth=true&userid=t10_ghost", h, "resourceid", "EACL$16$orgset", "operations", "view",
					"operareas", "0", "authids", "t10_u1", "authType", "0").getBody();
			// For the unregistered app, the response names the unregistered interface url.
			assertTrue(app.equals("t10_free") || r.contains("接口地址[t10_none]没有注册"), r);
			// The grant to t10_u1 exists only after the free-login app's call.
			assertEquals(app.equals("t10_free"), pmFactory.createPmChecker("t10_u1").check("EACL$16$orgset", "view"), r);
		}
		// A path that is only part of the registered url is no free-login call.
		String token = data("getTokenByKey?appid=t10_free&appsecret=s1").getString("esentoken");
		HttpHeaders h = new HttpHeaders();
		h.add("esentoken", token);
		h.add("esensign", sign(token, "/eacl/permission", "t10_ghost"));
		// The response reports a login failure instead of answering the call.
		assertTrue(post(rest, "/eacl/permission?action=getresbyrid&userid=t10_ghost", h, "rids", "EACL$16$token").getBody().contains("登录失败"));
	}

	@Test
	void restGrantAndRevokeReachTheUsersChecker() {
		HttpHeaders h = adminSession(rest);
		// The positions of the form fields matter: pm[5] is the operareas value, which is changed
		// below.
		String[] pm = { "resourceid", "EACL$16$token", "operations", "view", "operareas", "0", "authids", "t10_u1", "authType", "0" };
		// The user starts without view on the token resource, so the grant that follows is what
		// turns the check to true.
		assertFalse(pmFactory.createPmChecker("t10_u1").check("EACL$16$token", "view"));
		post(rest, "/api/eacl/permission?action=save", h, pm);
		assertTrue(pmFactory.createPmChecker("t10_u1").check("EACL$16$token", "view"));
		post(rest, "/api/eacl/permission?action=delete", h, pm);
		assertFalse(pmFactory.createPmChecker("t10_u1").check("EACL$16$token", "view"));
		// noauth skips the checks only for an app's free-login call, not for a user's session.
		assertEquals(500, post(rest, "/api/eacl/permission?action=save&noauth=true", session(rest, "t10_u1", "pw1"), pm).getStatusCodeValue());
		assertFalse(pmFactory.createPmChecker("t10_u1").check("EACL$16$token", "view"));
		// An operareas value of 0,0 makes the save fail with status 500.
		pm[5] = "0,0";
		assertEquals(500, post(rest, "/api/eacl/permission?action=save", h, pm).getStatusCodeValue());
	}
}
