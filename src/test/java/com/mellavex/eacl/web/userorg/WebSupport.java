/*
 * Base for web tests that log in once, keep the session cookie and send form POSTs with that
 * cookie through the autowired TestRestTemplate. The call method builds each request, and ok and
 * fails wrap it to assert a 200 or a 500 status and return the body or the JSON "message".
 * saveOrgSet sends a settings JSON back as a saveorgset action. file and unzip prepare uploads and
 * read zipped downloads.
 */
package com.mellavex.eacl.web.userorg;

import static com.mellavex.eacl.RestKit.form;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mellavex.eacl.RestKit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/** Logs in through /eacl/login and calls the action URLs with that session's cookie. */
abstract class WebSupport {
	@Autowired
	TestRestTemplate rest;

	/** The session cookie of a successful login. */
	String login(String id, String pw) {
		ResponseEntity<String> r = RestKit.login(rest, id, pw);
		// A successful login must answer with a 302 redirect. Any other status fails the test,
		// with the user id in the failure text.
		assertEquals(302, r.getStatusCodeValue(), "login of " + id);
		return RestKit.cookie(r);
	}

	String admin() {
		return login("admin", "admin");
	}

	/** Posts the name/value pairs kv; an odd first value is the action. */
	<T> ResponseEntity<T> call(String cookie, Class<T> type, String path, Object... kv) {
		// With an odd count, the first value is dropped before pairing. For example, ("save",
		// "name", "x") becomes the form {name=x} plus action=save. With an even count, every value
		// is paired.
		LinkedMultiValueMap<String, Object> f = form(kv.length % 2 == 0 ? kv : Arrays.copyOfRange(kv, 1, kv.length));
		if (kv.length % 2 == 1)
			f.add("action", kv[0]);
		return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(f, RestKit.withCookie(cookie)), type);
	}

	/** The body of a call that succeeds. */
	String ok(String cookie, String path, Object... kv) {
		ResponseEntity<String> r = call(cookie, String.class, path, kv);
		assertEquals(200, r.getStatusCodeValue(), r.getBody());
		// An empty 200 body gives "" instead of null, so callers always get a string.
		return r.getBody() == null ? "" : r.getBody();
	}

	/** The error message of a call that fails. */
	String fails(String cookie, String path, Object... kv) {
		ResponseEntity<String> r = call(cookie, String.class, path, kv);
		// A failed call is expected as status 500 with a JSON body. getString throws if that body
		// has no "message".
		assertEquals(500, r.getStatusCodeValue(), r.getBody());
		return new JSONObject(r.getBody()).getString("message");
	}

	/** Saves display and sort settings as getorgSet gave them. */
	void saveOrgSet(String cookie, JSONObject set) {
		JSONObject n = set.getJSONObject("nodeSet");
		// The call passes thirteen values, an odd count, so "saveorgset" becomes the action.
		// sortSet is sent as the array's JSON text.
		ok(cookie, "/eacl/orgset", "saveorgset", "nodeIcon", n.getString("nodeIcon"), "showText", n.getString("showText"), "fontColor",
				n.getString("fontColor"), "userIcon", n.getString("userIcon"), "roleIcon", n.getString("roleIcon"), "sortSet",
				set.getJSONArray("sortSet").toString());
	}

	static Resource file(String name, byte[] data) {
		// ByteArrayResource gives no file name by default. Overriding getFilename lets a multipart
		// part carry the given name.
		return new ByteArrayResource(data) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	static Map<String, String> unzip(byte[] zip) throws IOException {
		Map<String, String> files = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Each entry is read in full as UTF-8 text and stored under its name. A repeated name
			// keeps the last entry, and a folder entry gives an empty string.
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return files;
	}
}
