/*
 * Compiles and evaluates expressions and macros against the current login. A static map, filled
 * once when the class loads, holds the top-level variables that every instance shares, and
 * getExpVar resolves names against it. getMacroValue compiles a string with this helper and
 * evaluates it through getEvalHelper. The login comes from the constructor, or from WebUtils at
 * call time when none was given.
 */
package com.mellavex.eacl.exp;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.ExpCompilerHelper2;
import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.exp.ExpException;
import com.mellavex.util.exp.ExpFuncOp;
import com.mellavex.util.exp.ExpVar;
import com.mellavex.util.exp.ExpVarImpl;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.exp.ExpressionAccessable;
import com.mellavex.util.exp.ExpressionNode;
import com.mellavex.util.exp.util.ExpVarParams;
import com.mellavex.util.macro.MacroDataProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限自有的表达式帮助,包含公式的变量,方法解析
 */
public class ServerExpCompilerHelper implements MacroDataProvider,
		ExpCompilerHelper2 {
	private Login login;

	public ServerExpCompilerHelper() {
	}

	public ServerExpCompilerHelper(Login login) {
		this.login = login;
		// The evaluator is created only here, so an instance built with the no-arg constructor
		// leaves it null.
		expCalcer = new ServerExpEvaluateHelper(login);
	}

	private ServerExpEvaluateHelper expCalcer;
	/**
	 * The map is static and mutable, so every instance sees the same entries, including any added
	 * later.
	 */
	public static Map<String, ExpVar> expVars = new HashMap<String, ExpVar>();
	/**
	 * Server是第一层次
	 */
	public static ExpVarImpl VAR_SERVER = new ExpVarImpl("SERVER", '*');
	/**
	 * Login是第二层次
	 */
	public static ExpVarImpl VAR_LOGIN = new ExpVarImpl("LOGIN", '*');
	/**
	 * User是第三层次
	 */
	public static ExpVarImpl VAR_USER = new ExpVarImpl("USER", '*');
	/**
	 * Role
	 */
	public static ExpVarImpl VAR_ROLE = new ExpVarImpl("ROLE", '*');
	/**
	 * 公式
	 */
	public static ExpVarImpl VAR_SERVEREXP = new ExpVarImpl("SERVEREXP",
			'*');

	/**
	 * USER对象的属性字段格式
	 */
	public static String VAR_USER_FOMAT = "U";
	/**
	 * USER对象的职位属性字段格式
	 */
	public static String VAR_USERORG_FOMAT = "UO";
	/**
	 * ORG对象
	 */
	public static ExpVarImpl VAR_ORG = new ExpVarImpl("ORG", '*');
	/**
	 * ORG对象的属性字段格式
	 */
	public static String VAR_ORG_FOMAT = "O";

	static {
		// Keys are the exact names given to each ExpVarImpl, and HashMap lookup is case-sensitive.
		expVars.put(VAR_LOGIN.getName(), VAR_LOGIN);
		expVars.put(VAR_USER.getName(), VAR_USER);
		expVars.put(VAR_ORG.getName(), VAR_ORG);
		expVars.put(VAR_ROLE.getName(), VAR_ROLE);
		expVars.put(VAR_SERVER.getName(), VAR_SERVER);
	}

	public String getMacroValue(String m) {
		// Catching Throwable makes any compile or evaluation failure fall through to returning the
		// input string unchanged.
		try {
			Expression exp = new Expression(m);
			exp.compile(this);
			return exp.evaluateString(getEvalHelper());
		} catch (Throwable ex) {
		}
		return m;
	}

	protected Login getLogin() {
		if (login == null)
			return WebUtils.getLogin();
		else
			return login;
	}

	protected ExpEvaluateHelper getEvalHelper() {
		// Without a stored evaluator, each call builds a new one for the login current at that
		// moment.
		if (expCalcer == null)
			return new ServerExpEvaluateHelper(getLogin());
		else
			return expCalcer;
	}

	/**
	 * 根据表达式获得宏的值
	 * 
	 * @param expArr
	 * @return
	 */
	private String getMacroValue(String[] expArr) {
		// At least two segments are required: the top object and one property.
		if (expArr == null || expArr.length < 2)
			return null;
		String top = expArr[0];
		Object topObj = null;
		// "login" in any case selects the login itself; any other first segment is read as a
		// property of the login.
		if (StrFunc.compareStrIgnoreCase(top, "login")) {
			topObj = getLogin();
		} else {
			topObj = getLogin()._exp_getProperty(top, null);
		}
		if (topObj == null)
			return null;
		for (int i = 1; i < expArr.length; i++) {
			// A segment is skipped when the current object is not ExpressionAccessable, leaving
			// that object unchanged for the next segment.
			if (topObj instanceof ExpressionAccessable) {
				topObj = ((ExpressionAccessable) topObj)._exp_getProperty(
						expArr[i], expCalcer);
			}
			if (topObj == null)
				return null;
		}
		return String.valueOf(topObj);
	}

	public ExpVar getExpVar(String var) throws ExpException {
		ExpVar expvar = expVars.get(var);
		// Unregistered names starting with "@" get a new ExpVarParams on each call; other unknown
		// names return null.
		if (expvar == null && var != null && var.startsWith("@")) {
			return new ExpVarParams(var, 'C', "");
		}
		return expvar;
	}

	public ExpFuncOp getFuncInfo(String funcName) throws ExpException {

		return null;
	}

	public boolean hasMethod(ExpressionNode ln, String name) {
		// Returning true for every name, here and in hasProperty, means this helper rejects no
		// member name during compilation.
		return true;
	}

	public boolean hasProperty(ExpressionNode ln, String name) {
		return true;
	}
}
