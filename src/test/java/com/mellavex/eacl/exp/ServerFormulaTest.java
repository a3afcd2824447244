/*
 * Exercises the server expression engine in-process, not over HTTP. Formulas are compiled with the
 * server compiler helper and evaluated against in-memory User and Org objects. They are also set
 * as default values on user properties and formatted into SQL that runs on the application
 * DataSource. Each test that changes shared state, such as property default values or added users,
 * undoes it in a finally block, because the factory's entity info and the database outlive each
 * test.
 */
package com.mellavex.eacl.exp;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.org.PropertyBeanAbs;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.jdbc.DefaultConnectionFactory;
import com.mellavex.util.exp.ExpException;
import com.mellavex.util.exp.Expression;

/** The server formula engine (J172): role-match formulas, default values, role-match SQL and syntax errors. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServerFormulaTest {
	@Autowired
	private UserOrgServiceFactory factory;
	@Autowired
	private DataSource dataSource;

	/**
	 * Compiling binds the USER. and ORG. references and fixes the return type; a syntax error
	 * surfaces here as an ExpException, which the last test relies on.
	 */
	private static Expression roleMatch(String text) {
		Expression e = new Expression(text);
		e.compile(new ServerExpCompilerHelper(), new ServerExpressionCompiler());
		return e;
	}

	private static User user(String id, String orgid, boolean enabled) {
		return new User(id, "t3 " + id, orgid, "pw", enabled, null, null, Calendar.getInstance(), null, null);
	}

	@Test
	void roleMatchFormulaOverUserAndOrgFields() {
		Org org = new Org("t3_01", "t3 head office", "--", false, true, null, null, null, null, null, null);
		// Each of the three cases differs in one field. The second user has enabled false, and the
		// third has orgid t3_02, which fails the first clause. ORG.caption is never "other", so
		// the not(...) clause stays true throughout.
		Expression e = roleMatch("USER.orgid='t3_01' and USER.enabled=1 and not(ORG.caption=\"other\")");
		assertEquals('L', e.getReturnType());
		assertTrue(e.evaluateBoolean(new UserOrgExpEvaluateHelper(null, org, user("t3_a", "t3_01", true))));
		assertFalse(e.evaluateBoolean(new UserOrgExpEvaluateHelper(null, org, user("t3_b", "t3_01", false))));
		assertFalse(e.evaluateBoolean(new UserOrgExpEvaluateHelper(null, org, user("t3_c", "t3_02", true))));
	}

	@Test
	void defaultValueFormulasFillANewUser() {
		PropertyBeanAbs email = (PropertyBeanAbs) factory.getUserService().getEntityInfo().getPropertyIgoreCase("email");
		PropertyBeanAbs enabled = (PropertyBeanAbs) factory.getUserService().getEntityInfo().getPropertyIgoreCase("enabled");
		email.setDefaultValue(new Expression("USER.orgid + \"@t3.example\""));
		enabled.setDefaultValue(new Expression("IF(USER.orgid=\"t3_01\", 1, 0)"));
		try {
			User u = ExpOrgFuncs.initUser("t3_01", null);
			assertEquals("t3_01@t3.example", u.getEmail());
			assertTrue(u.isEnabled());
			// With org t3_02 the IF condition is false, so enabled defaults to 0 and the user
			// comes out disabled.
			assertFalse(ExpOrgFuncs.initUser("t3_02", null).isEnabled());
		} finally {
			email.setDefaultValue(null);
			enabled.setDefaultValue(null);
		}
	}

	@Test
	void roleMatchFormulaBecomesSqlThatSelectsTheMatchingUsers() throws Exception {
		UserService users = factory.getUserService();
		users.add(user("t3_s1", "t3_sql", true));
		users.add(user("t3_s2", "t3_sql", false));
		users.add(user("t3_s3", "t3_other", true));
		try {
			// as RoleMatchUtil builds it for a formula over user fields only
			Expression e = roleMatch("USER.orgid='t3_sql' and USER.enabled");
			// The dialect comes from the data source named in the org config, so the condition
			// formatZz produces fits the database the query then runs on.
			String where = e.formatZz(new RoleMatchFormatExpToSqlExp(DefaultConnectionFactory.get(factory.getOrgConfig().getDsname(), true).getDialect()));
			String sql = " select U.USERID_ from " + users.getEntityInfo().getTable() + " U  join " + OrgUtil.getOrgUserEntityInfo().getTable()
					+ " uo on u.userid_=uo.userid_ where " + where;
			List<String> ids = new ArrayList<>();
			try (Connection c = dataSource.getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
				while (rs.next())
					ids.add(rs.getString(1));
			}
			// Of the three users, only t3_s1 has both orgid t3_sql and enabled set. The SQL is the
			// failure message, so a wrong translation shows up in the report.
			assertEquals(List.of("t3_s1"), ids, sql);
		} finally {
			for (String id : new String[] { "t3_s1", "t3_s2", "t3_s3" })
				users.delete(id.equals("t3_s3") ? "t3_other" : "t3_sql", id);
		}
	}

	@Test
	void aFormulaWithASyntaxErrorIsReportedNotRun() {
		ExpException ex = assertThrows(ExpException.class, () -> roleMatch("USER.orgid = = 't3'"));
		// Counted from 1, position 14 of "USER.orgid = = 't3'" is the second '='.
		assertTrue(ex.getMessage().contains("position 14"), ex.getMessage());
		// the macro helper gives the text back, and a bad default value leaves the field unset
		assertEquals("USER.orgid = (", new ServerExpCompilerHelper().getMacroValue("USER.orgid = ("));
		PropertyBeanAbs email = (PropertyBeanAbs) factory.getUserService().getEntityInfo().getPropertyIgoreCase("email");
		// An incomplete expression as default value does not make initUser throw; the email is
		// simply left null.
		email.setDefaultValue(new Expression("USER.orgid +"));
		try {
			assertNull(ExpOrgFuncs.initUser("t3_01", null).getEmail());
		} finally {
			email.setDefaultValue(null);
		}
	}
}
