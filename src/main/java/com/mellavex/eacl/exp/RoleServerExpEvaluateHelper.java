/*
 * Evaluation helper that returns the role and login fixed at construction for every lookup,
 * whatever helper argument is passed in.
 */
package com.mellavex.eacl.exp;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.role.Role;
import com.mellavex.util.exp.ExpEvaluateHelper;

public class RoleServerExpEvaluateHelper extends AbsExpEvaluateHelper{

	/**
	 * Both values are set once in the constructor and never reassigned.
	 */
	private Role role ;
	private Login login ;
	public RoleServerExpEvaluateHelper(Role role,Login login){
		this.role = role;
		this.login = login ;
	}

	@Override
	protected Role getRole(ExpEvaluateHelper expEvalH) {
		return this.role;
	}
	
	@Override
	protected Login getLogin(ExpEvaluateHelper expEvalH) {
		return this.login;
	}
	
	
}
