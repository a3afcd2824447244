package com.mellavex.eacl;

import java.util.stream.Collectors;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/** TestRestTemplate helpers: forms, a login through /eacl/login and calls with its session cookie. */
public final class RestKit {
	private RestKit() {
	}

	/** A form of name/value pairs; a Resource value makes it multipart. */
	public static LinkedMultiValueMap<String, Object> form(Object... kv) {
		LinkedMultiValueMap<String, Object> m = new LinkedMultiValueMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.add((String) kv[i], kv[i + 1]);
		return m;
	}

	/** The answer of a login; cookie(..) gives its session cookie. */
	public static ResponseEntity<String> login(TestRestTemplate rest, String id, String pw) {
		return rest.postForEntity("/eacl/login", form("loginid", id, "pw", pw), String.class);
	}

	/** The cookies an answer set, as a Cookie header value. */
	public static String cookie(ResponseEntity<?> r) {
		return r.getHeaders().get(HttpHeaders.SET_COOKIE).stream().map(c -> c.split(";")[0]).collect(Collectors.joining("; "));
	}

	/** Headers that send the cookie. */
	public static HttpHeaders withCookie(String cookie) {
		HttpHeaders h = new HttpHeaders();
		h.add(HttpHeaders.COOKIE, cookie);
		return h;
	}

	/** Headers with the session of a login. */
	public static HttpHeaders session(TestRestTemplate rest, String id, String pw) {
		return withCookie(cookie(login(rest, id, pw)));
	}

	public static HttpHeaders adminSession(TestRestTemplate rest) {
		return session(rest, "admin", "admin");
	}

	/** A POST of name/value pairs as a form, with these headers. */
	public static ResponseEntity<String> post(TestRestTemplate rest, String url, HttpHeaders h, Object... kv) {
		return rest.exchange(url, HttpMethod.POST, new HttpEntity<>(form(kv), h), String.class);
	}
}
