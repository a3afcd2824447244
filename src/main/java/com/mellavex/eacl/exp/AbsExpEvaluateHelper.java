/*
 * Base evaluation helper that turns the built-in expression variables login, user, org, role and
 * server into objects and gives neutral defaults for everything else. getObject compares the
 * variable by identity against the ServerExpCompilerHelper constants. Subclasses override the
 * protected getters to supply context objects. Until they are overridden, the typed getters and
 * function calculators return null, 0 or false.
 */
package com.mellavex.eacl.exp;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.UserInfo;
import com.mellavex.eacl.role.Role;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.exp.ExpVar;
import com.mellavex.util.exp.ExpVarArray;
import com.mellavex.util.exp.ExpressionNode;

public abstract class AbsExpEvaluateHelper implements ExpEvaluateHelper {

	public Object getObject(ExpVar var, ExpEvaluateHelper expEvalH) {
		// The == test matches only when the compiled variable is the very same constant instance.
		// An equal-looking variable built elsewhere falls through to getString.
		if (var == ServerExpCompilerHelper.VAR_LOGIN) {
			return getLogin(expEvalH);
		} else if (var == ServerExpCompilerHelper.VAR_USER) {
			return getUser(expEvalH);
		} else if (var == ServerExpCompilerHelper.VAR_ORG) {
			return getOrg(expEvalH);
		} else if(var==ServerExpCompilerHelper.VAR_ROLE){
			return getRole(expEvalH);
		} else if (var == ServerExpCompilerHelper.VAR_SERVER) {
			// The server variable always resolves to the Spring bean, whichever helper is
			// evaluating.
			return SpringContextHolder.getBean(BaseServerObjExpTarget.class);
		} else {
			// Any other variable is handed to getString, so a subclass that overrides getString
			// supplies all non-built-in object values. Here that returns null.
			return getString(var, expEvalH);
		}
	}

	/**
	 * Returns null unless a subclass supplies the current user. The login, org and role getters
	 * below follow the same rule.
	 */
	protected UserInfo getUser(ExpEvaluateHelper expEvalH) {
		return null;
	}

	protected Login getLogin(ExpEvaluateHelper expEvalH) {
		return null;
	}

	protected Org getOrg(ExpEvaluateHelper expEvalH) {
		return null;
	}

	protected Role getRole(ExpEvaluateHelper expEvalH) {
		return null;
	}
	
	public long getInt(ExpVar var, ExpEvaluateHelper expEvalH) {
		return 0;
	}

	public double getDouble(ExpVar var, ExpEvaluateHelper expEvalH) {
		return 0;
	}

	public boolean getBoolean(ExpVar var, ExpEvaluateHelper expEvalH) {
		return false;
	}

	public String getString(ExpVar var, ExpEvaluateHelper expEvalH) {
		return null;
	}

	public ExpVarArray getArray(ExpVar var, ExpEvaluateHelper expEvalH) {
		return null;
	}

	public long calcFuncInt(ExpressionNode expNode, ExpEvaluateHelper expEvalH) {
		return 0;
	}

	public String calcFuncStr(ExpressionNode expNode, ExpEvaluateHelper expEvalH) {
		return null;
	}

	public double calcFuncDouble(ExpressionNode expNode,
			ExpEvaluateHelper expEvalH) {
		return 0;
	}

	public boolean calcFuncBool(ExpressionNode expNode,
			ExpEvaluateHelper expEvalH) {
		return false;
	}

	public Object calcFuncObject(ExpressionNode expNode,
			ExpEvaluateHelper expEvalH) {
		return null;
	}
}
