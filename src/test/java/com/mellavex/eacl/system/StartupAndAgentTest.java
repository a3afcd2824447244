/*
 * Checks that the user-agent string of a new web session ends up in the EACL_USERAGENT table,
 * together with the browser id parsed from it. A GET with a fixed user agent opens a session, and
 * the session id is taken from the response cookie. The test then polls the table until the
 * background runner has written the row, compares it, and deletes the row.
 */
package com.mellavex.eacl.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import com.mellavex.util.useragent.Browser;

/** The user-agent runner flushes a new session's record to the store. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class StartupAndAgentTest {
	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void userAgentOfANewSessionIsFlushedToTheStore() throws Exception {
		String ua = "Mozilla/5.0 (X11; Linux x86_64; rv:109.0) Gecko/20100101 Firefox/115.0";
		HttpHeaders h = new HttpHeaders();
		h.set(HttpHeaders.USER_AGENT, ua);
		// No cookies are sent, so the server creates a new session for this request and returns
		// its id in Set-Cookie.
		ResponseEntity<String> page = rest.exchange("/eacl/login", HttpMethod.GET, new HttpEntity<>(h), String.class);
		// The regex keeps only the JSESSIONID value. If the first Set-Cookie header held another
		// cookie, the pattern would not match and the whole header would be used as the id, which
		// finds no row.
		String session = page.getHeaders().getFirst(HttpHeaders.SET_COOKIE).replaceAll("^JSESSIONID=([^;]+).*", "$1");
		// the runner flushes every 8 s
		long until = System.currentTimeMillis() + 20000;
		// Polls every 250 ms until the row appears or the 20 s deadline passes. The deadline is
		// over twice the flush period, so a flush that just missed the session still lands in
		// time.
		while (jdbc.queryForObject("SELECT COUNT(*) FROM EACL_USERAGENT WHERE SESSIONID_ = ?", Integer.class, session) == 0
				&& System.currentTimeMillis() < until)
			Thread.sleep(250);
		// queryForMap throws when no row exists, so a runner that never flushed shows up here as
		// an exception rather than a failed comparison.
		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM EACL_USERAGENT WHERE SESSIONID_ = ?", session);
		assertEquals(ua, row.get("USERAGENT_"));
		// The store keeps the browser id as text, so the id parsed from the same string is
		// compared through String.valueOf.
		assertEquals(String.valueOf(Browser.parseUserAgentString(ua).getId()), row.get("BROWSERID_"));
		// Cleanup is not in a finally block, so a failed assertion leaves the row behind.
		jdbc.update("DELETE FROM EACL_USERAGENT WHERE SESSIONID_ = ?", session);
	}
}
