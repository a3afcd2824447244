/*
 * Checks what the started application leaves behind: a seeded admin, config files copied under the
 * work directory's vfs tree, every listed table queryable, and lookup tables holding one row per
 * Browser and OperatingSystem value. The second test opens a session with a fixed User-Agent and
 * polls the database until the background flush writes that session's row.
 */
package com.mellavex.eacl.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

import com.mellavex.eacl.user.admin.AdminsManager;
import com.mellavex.ecore.server.WorkDir;
import com.mellavex.util.useragent.Browser;
import com.mellavex.util.useragent.OperatingSystem;

/** J164 start-up and J165 the user-agent flush, as the started program leaves them. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class StartupAndAgentTest {
	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private AdminsManager admins;
	@Autowired
	private WorkDir workDir;

	/**
	 * The table name is concatenated into the SQL, and this class only passes fixed names. A
	 * missing table makes the query throw.
	 */
	private int count(String table) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
	}

	@Test
	void startUpSeedsTheAdminCopiesConfigsAndRepairsTables() {
		assertNotNull(admins.getAdmin("admin"));
		Path vfs = Paths.get(workDir.getWorkDir(), "vfs/root/products/eacl");
		for (String f : new String[] { "serveruser.xml", "orgmgr-config.xml", "orgmgr-baseconfig.xml", "pwdsecurity.conf", "orgaudit.xml",
				"ukey.xml", "role/roleconfig.properties" })
			assertTrue(Files.isRegularFile(vfs.resolve(f)), f);
		for (String t : new String[] { "EACL_ORG", "EACL_USER", "EACL_USERORG", "EACL_ROLE", "EACL_ROLERELATION", "EACL_PERMISSION",
				"EACL_TOKEN", "EACL_SECRETKEY", "EACL_FREEACCESS", "EACL_USERSETTINGS", "EACL_USERAGENT" })
			assertTrue(count(t) >= 0);
		// One row per enum constant: if Browser has N values, EACL_BROWSER must hold exactly N
		// rows.
		assertEquals(Browser.values().length, count("EACL_BROWSER"));
		assertEquals(OperatingSystem.values().length, count("EACL_OS"));
	}

	@Test
	void userAgentOfANewSessionIsFlushedToTheStore() throws Exception {
		String ua = "Mozilla/5.0 (X11; Linux x86_64; rv:109.0) Gecko/20100101 Firefox/115.0";
		HttpHeaders h = new HttpHeaders();
		h.set(HttpHeaders.USER_AGENT, ua);
		// A GET without a cookie makes the server open a session and send back its cookie.
		ResponseEntity<String> page = rest.exchange("/eacl/login", HttpMethod.GET, new HttpEntity<>(h), String.class);
		// The regex keeps only the session id value: "JSESSIONID=abc; Path=/" becomes "abc". It
		// reads only the first Set-Cookie header.
		String session = page.getHeaders().getFirst(HttpHeaders.SET_COOKIE).replaceAll("^JSESSIONID=([^;]+).*", "$1");
		// the runner flushes every 8 s
		long until = System.currentTimeMillis() + 20000;
		// Polls every 250 ms. If the deadline passes with no row, queryForMap below throws and
		// fails the test.
		while (jdbc.queryForObject("SELECT COUNT(*) FROM EACL_USERAGENT WHERE SESSIONID_ = ?", Integer.class, session) == 0
				&& System.currentTimeMillis() < until)
			Thread.sleep(250);
		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM EACL_USERAGENT WHERE SESSIONID_ = ?", session);
		assertEquals(ua, row.get("USERAGENT_"));
		// The browser id is compared as a string against the id that Browser parses from the same
		// User-Agent.
		assertEquals(String.valueOf(Browser.parseUserAgentString(ua).getId()), row.get("BROWSERID_"));
		jdbc.update("DELETE FROM EACL_USERAGENT WHERE SESSIONID_ = ?", session);
	}
}
