/*
 * Checks that clearState removes the login-password states of ordinary users while the
 * administrator's pwd-change state stays.
 */
package com.mellavex.eacl.userorg;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.user.LoginPwdStateService;
import com.mellavex.eacl.user.usersecurity.LoginPwdState;

/** The login-password state of a user (0 normal, 1 first login, 2 reset by an administrator). */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LoginPwdStateServiceTest {
	@Autowired
	private LoginPwdStateService states;

	@Test
	void clearingKeepsTheAdministratorsStates() throws Exception {
		// The admin's prior state is kept so the finally block can put it back. It may be null.
		LoginPwdState before = states.getLoginPwdState("admin");
		states.setPwdChange("admin");
		states.addLoginPwdState("t5s_v", 1);
		try {
			states.clearState();
			assertNull(states.getLoginPwdState("t5s_v"));
			// t5s_v's state is gone, but admin still reports a pending password change.
			assertTrue(states.isPwdChange("admin"));
		} finally {
			// Deleting first and then re-adding the saved state undoes setPwdChange, and leaves no
			// state when none existed before.
			states.deleteLoginPwdState("admin");
			if (before != null)
				states.addLoginPwdState("admin", before.getState());
		}
	}
}
