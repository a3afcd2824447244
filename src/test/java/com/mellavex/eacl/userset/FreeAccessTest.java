package com.mellavex.eacl.userset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebClient;
import com.mellavex.eacl.freeaccess.FreeAccessService;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** Free access by IP through the started program. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FreeAccessTest {
	private static final String FA = "/eacl/freeaccess";

	@LocalServerPort
	private int port;
	@Autowired
	private FreeAccessService freeAccess;
	@Autowired
	private UserOrgServiceFactory userOrg;

	private WebClient admin() {
		return new WebClient(port, "admin", "admin");
	}

	/**
	 * Posts a new binding for admin and returns the generated id from the JSON reply. On failure
	 * the status assertion prints the body so the server error shows.
	 */
	private String bind(WebClient w, String ips) {
		HttpResponse<String> r = w.post(FA + "?cmd=bindIP", "isNew", "true", "userId", "admin", "ips", ips);
		assertEquals(200, r.statusCode(), r.body());
		return new JSONObject(r.body()).getString("id");
	}

	@Test
	void pageShowsForAdmin() {
		HttpResponse<String> r = admin().get(FA);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("cmd=bindIP"));
		// A user without the view right reads neither the bindings nor the admins.
		Accounts.addOrg(userOrg, "t11f_o", "t11f_u");
		try {
			WebClient u = new WebClient(port, "t11f_u", "t11f_u");
			// A user without the right is refused with status 500, not 403.
			assertEquals(500, u.get(FA + "?cmd=listUsers&pageIndex=0").statusCode());
			assertEquals(500, u.get(FA + "?cmd=getadmins").statusCode());
		} finally {
			Accounts.remove(userOrg, "t11f_o", "t11f_u");
		}
	}

	@Test
	void bindListCountEditAndDelete() {
		WebClient w = admin();
		// queryCount answers with a bare number, so the test measures a change of one rather than
		// an absolute count.
		long before = Long.parseLong(w.get(FA + "?cmd=queryCount").body());
		String id = bind(w, "10.11.0.1,10.11.0.2");
		assertEquals(before + 1, Long.parseLong(w.get(FA + "?cmd=queryCount").body()));
		JSONObject row = find(new JSONArray(w.get(FA + "?cmd=listUsers&pageIndex=0").body()), id);
		assertEquals("admin", row.getString("userId"));
		assertEquals("10.11.0.1,10.11.0.2", row.getString("ips"));
		HttpResponse<String> ed = w.post(FA + "?cmd=bindIP", "isNew", "false", "id", id, "userId", "admin", "ips", "10.11.0.2,10.11.0.3");
		assertEquals("10.11.0.2,10.11.0.3", new JSONObject(ed.body()).getString("ips"));
		assertEquals("admin", freeAccess.getUserIdByIp("10.11.0.3"));
		assertEquals(null, freeAccess.getUserIdByIp("10.11.0.1"));
		// Delete answers with the plain text "suc". Afterwards the count is back to its start and
		// the IP maps to no user.
		assertEquals("suc", w.post(FA + "?cmd=delete", "ids", id).body());
		assertEquals(before, Long.parseLong(w.get(FA + "?cmd=queryCount").body()));
		assertEquals(null, freeAccess.getUserIdByIp("10.11.0.3"));
	}

	@Test
	void adminsForThePicker() {
		JSONArray a = new JSONArray(admin().get(FA + "?cmd=getadmins").body());
		assertEquals("admin", find(a, "admin").getString("id"));
	}

	@Test
	void bindRefusesBadIpsAndAnIpBoundElsewhereAndAnUnknownUser() {
		WebClient w = admin();
		String id = bind(w, "10.11.0.9");
		try {
			// Counted after the valid binding, so each refused request below must leave this
			// number unchanged.
			long n = freeAccess.listFreeAccessUsers(new com.mellavex.ecore.repository.PageRequest()).getTotalCount();
			// The four refusals are: an IP already bound, an octet above 255, a list with a space
			// after the comma, and an unknown user.
			assertEquals(500, w.post(FA + "?cmd=bindIP", "isNew", "true", "userId", "admin", "ips", "10.11.0.9").statusCode());
			assertEquals(500, w.post(FA + "?cmd=bindIP", "isNew", "true", "userId", "admin", "ips", "10.11.0.256").statusCode());
			assertEquals(500, w.post(FA + "?cmd=bindIP", "isNew", "true", "userId", "admin", "ips", "10.11.0.7, 10.11.0.8").statusCode());
			assertEquals(500, w.post(FA + "?cmd=bindIP", "isNew", "true", "userId", "t11_nobody", "ips", "10.11.0.7").statusCode());
			assertEquals(n, freeAccess.listFreeAccessUsers(new com.mellavex.ecore.repository.PageRequest()).getTotalCount());
		} finally {
			w.post(FA + "?cmd=delete", "ids", id);
		}
	}

	@Test
	void aRequestFromABoundAddressIsLoggedIn() {
		WebClient w = admin();
		WebClient stranger = new WebClient(port);
		// Without a login the client is redirected with 302.
		assertEquals(302, stranger.get(FA + "?cmd=queryCount").statusCode());
		// Binding the loopback address makes any fresh WebClient arrive logged in as admin.
		String id = bind(w, "127.0.0.1");
		try {
			HttpResponse<String> r = new WebClient(port).get("/eacl/pmcheck?action=getlogininfo");
			assertEquals(200, r.statusCode());
			assertEquals("admin", new JSONObject(r.body()).getString("LOGINID"));
		} finally {
			w.post(FA + "?cmd=delete", "ids", id);
		}
		// Once the binding is gone, a fresh client is redirected again.
		assertEquals(302, new WebClient(port).get(FA + "?cmd=queryCount").statusCode());
	}

	/**
	 * Linear search on the "id" field. If it is absent, throws AssertionError with the whole array
	 * in the message.
	 */
	private static JSONObject find(JSONArray a, String id) {
		for (int i = 0; i < a.length(); i++)
			if (id.equals(a.getJSONObject(i).getString("id")))
				return a.getJSONObject(i);
		throw new AssertionError(id + " not in " + a);
	}
}
