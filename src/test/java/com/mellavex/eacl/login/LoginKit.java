package com.mellavex.eacl.login;

import com.mellavex.eacl.user.UserPwdSecurity;
import com.mellavex.eacl.user.UserPwdSecurityMgr;

import java.util.function.Consumer;

/** Test helper: a swap of the password policy. */
final class LoginKit {
	private LoginKit() {
	}

	/** Puts a changed copy of the current password policy in force; returns the policy to restore. */
	static UserPwdSecurity swapPolicy(UserPwdSecurityMgr m, Consumer<UserPwdSecurity> change) {
		UserPwdSecurity old = m.getCurrentpwd(), p = new UserPwdSecurity();
		p.load(old.save2Json(), true);
		change.accept(p);
		m.setCurrentpwd(p);
		return old;
	}
}
