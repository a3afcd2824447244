/*
 * Checks that a logged-in user's operation is written to standard output as a line with the user,
 * the client address, the operation's caption and its catalogue id, and that login and logout
 * under the login catalogue are never logged. The test makes a throwaway org and user, opens a
 * session with them and saves a style setting. It then reads the captured output. Cleanup runs in
 * a finally block so the account and its settings row go away even when an assertion fails.
 */
package com.mellavex.eacl.system;

import static com.mellavex.eacl.RestKit.post;
import static com.mellavex.eacl.RestKit.session;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;

import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.UserOrgServiceFactory;

/** An operation is logged under its catalogue id and caption; the login catalogue keeps login and logout out. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class OperationLogTest {
	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private UserOrgServiceFactory factory;
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void aLoggedOperationCarriesItsCatalogueId(CapturedOutput out) {
		Accounts.addOrg(factory, "t12l_o");
		Accounts.addUser(factory, "t12l_o", "t12l_u", "t12l_pw");
		HttpHeaders h = session(rest, "t12l_u", "t12l_pw");
		try {
			// Saving a theme through the user-settings page is the operation whose log line is
			// expected next. The user id and the theme value carry the test's prefix so they
			// cannot match rows left by other tests.
			post(rest, "/eacl/userset/styles", h, "action", "save", "theme", "t12l");
			assertTrue(out.getOut().contains("[t12l_u@127.0.0.1] 个人设置 / 修改皮肤 (EPER0001MS)"), out.getOut());
			// the login catalogue keeps its login and logout out of the log
			assertFalse(out.getOut().contains("(ELXX2501LG)"));
		} finally {
			// Logout runs before the account is removed, because it still needs the live session
			// headers.
			post(rest, "/eacl/login?action=logout", h);
			// Drops the settings row the style save stored under the test user, so a later run
			// starts from no saved settings.
			jdbc.update("DELETE FROM EACL_USERSETTINGS WHERE USERID_ = 't12l_u'");
			Accounts.remove(factory, "t12l_o", "t12l_u");
		}
		// This check comes after the finally block because the logout, and so any line it could
		// log, only happens there.
		assertFalse(out.getOut().contains("(ELXX2501LO)"));
	}
}
