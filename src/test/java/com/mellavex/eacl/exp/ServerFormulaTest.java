/*
 * Compiles formulas with ServerExpressionCompiler and evaluates them against a user and an org
 * through UserOrgExpEvaluateHelper. It also sets a broken default formula on the email property
 * and checks that initUser leaves email null.
 */
package com.mellavex.eacl.exp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.PropertyBeanAbs;
import com.mellavex.util.exp.Expression;

/** The server formula engine: role-match formulas and a default value that does not compile. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServerFormulaTest {
	@Autowired
	private UserOrgServiceFactory factory;

	private static Expression roleMatch(String text) {
		Expression e = new Expression(text);
		e.compile(new ServerExpCompilerHelper(), new ServerExpressionCompiler());
		return e;
	}

	/**
	 * Users are built directly and never stored.
	 */
	private static User user(String id, String orgid, boolean enabled) {
		return new User(id, "t3 " + id, orgid, "pw", enabled, null, null, Calendar.getInstance(), null, null);
	}

	@Test
	void roleMatchFormulaOverUserAndOrgFields() {
		Org org = new Org("t3_01", "t3 head office", "--", false, true, null, null, null, null, null, null);
		Expression e = roleMatch("USER.orgid='t3_01' and USER.enabled=1 and not(ORG.caption=\"other\")");
		assertEquals('L', e.getReturnType());
		// Each user differs in one field: the enabled user in t3_01 matches, while the disabled
		// user and the user in t3_02 do not.
		assertTrue(e.evaluateBoolean(new UserOrgExpEvaluateHelper(null, org, user("t3_a", "t3_01", true))));
		assertFalse(e.evaluateBoolean(new UserOrgExpEvaluateHelper(null, org, user("t3_b", "t3_01", false))));
		assertFalse(e.evaluateBoolean(new UserOrgExpEvaluateHelper(null, org, user("t3_c", "t3_02", true))));
	}


	@Test
	void aDefaultValueFormulaThatDoesNotCompileLeavesTheFieldUnset() {
		PropertyBeanAbs email = (PropertyBeanAbs) factory.getUserService().getEntityInfo().getPropertyIgoreCase("email");
		email.setDefaultValue(new Expression("USER.orgid +"));
		// The default is cleared in finally because the property object comes from the running
		// user service, so the broken formula would otherwise stay for later tests.
		try {
			assertNull(ExpOrgFuncs.initUser("t3_01", null).getEmail());
		} finally {
			email.setDefaultValue(null);
		}
	}
}
