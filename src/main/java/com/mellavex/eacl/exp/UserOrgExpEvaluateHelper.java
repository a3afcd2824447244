/*
 * Evaluation helper that takes its login from the parent class but returns the user and org fixed
 * at construction. Each two-argument constructor leaves the other of the two null.
 */
package com.mellavex.eacl.exp;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.exp.ExpVar;

public class UserOrgExpEvaluateHelper extends ServerExpEvaluateHelper {

	private User user;
	private Org org;

	public UserOrgExpEvaluateHelper(Login login,Org org) {
		this(login,org,null);
	}

	public UserOrgExpEvaluateHelper(Login login,  User user) {
		this(login,null,user);
	}

	public UserOrgExpEvaluateHelper(Login login,Org org, User user) {
		super(login);
		this.user = user;
		this.org = org;
	}
	
	/**
	 * Adds nothing to the parent lookup.
	 */
	@Override
	public Object getObject(ExpVar var,ExpEvaluateHelper expEvalH){
		return super.getObject(var, expEvalH);
	}

	/**
	 * Returns null when built with the org-only constructor, rather than falling back to the
	 * login's user.
	 */
	@Override
	protected User getUser(ExpEvaluateHelper expEvalH) {
		return user;
	}

	@Override
	protected Org getOrg(ExpEvaluateHelper expEvalH) {
		return org;
	}

}
