/*
 * Checks the operation-log catalogues through the Spring context and through logged output. Each
 * listed catalogue class must be registered as exactly one bean, and operation ids must be unique
 * across all SystemModuleOperationRegistry beans. Then a new user logs in and saves a theme over
 * HTTP, and the captured standard output must show a log line carrying that operation's id. The
 * output must not show the login or logout ids.
 */
package com.mellavex.eacl.system;

import static com.mellavex.eacl.RestKit.post;
import static com.mellavex.eacl.RestKit.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;

import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.log.ESecretKeyOperationRegistry;
import com.mellavex.eacl.log.EaclAuditPmModuleOperationRegistory;
import com.mellavex.eacl.log.EaclFreeaccessModuleOperationRegistory;
import com.mellavex.eacl.log.EaclOrgCfgModuleOperationRegistory;
import com.mellavex.eacl.log.EaclOrgSettingModuleOperationRegistory;
import com.mellavex.eacl.log.EaclRoleModuleOperationRegistory;
import com.mellavex.eacl.log.EaclUserOrgModuleOperationRegistory;
import com.mellavex.eacl.log.ElxxModuleOperationRegistory;
import com.mellavex.eacl.log.EperModuleOperationRegistory;
import com.mellavex.eacl.log.token.ETokenModuleOperationRegistry;
import com.mellavex.ecore.log.Operation;
import com.mellavex.ecore.log.extend.SystemModuleOperationRegistry;

/** J168: the operation-log catalogues the log service knows, and an operation logged under its id. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class OperationLogTest {
	@Autowired
	private ApplicationContext ctx;
	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private UserOrgServiceFactory factory;
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void everyCatalogueIsRegisteredAndALoggedOperationCarriesItsId(CapturedOutput out) {
		// Only these ten classes are checked for a single bean; any other registry bean still
		// takes part in the id uniqueness check below.
		Class<?>[] catalogues = { ElxxModuleOperationRegistory.class, EaclUserOrgModuleOperationRegistory.class,
				EaclRoleModuleOperationRegistory.class, EaclOrgSettingModuleOperationRegistory.class, EaclOrgCfgModuleOperationRegistory.class,
				EaclFreeaccessModuleOperationRegistory.class, EaclAuditPmModuleOperationRegistory.class, ESecretKeyOperationRegistry.class,
				EperModuleOperationRegistory.class, ETokenModuleOperationRegistry.class };
		// Expecting a length of 1 catches both a missing and a doubled registration, and the class
		// name is the failure message.
		for (Class<?> c : catalogues)
			assertEquals(1, ctx.getBeanNamesForType(c).length, c.getName());
		// HashSet.add returns false on a repeat, so the check fails on the first id shared by two
		// operations, whether within one registry or across two.
		Set<String> ids = new HashSet<>();
		for (SystemModuleOperationRegistry r : ctx.getBeansOfType(SystemModuleOperationRegistry.class).values())
			for (Operation op : r.getAllOperations())
				assertTrue(ids.add(op.getOperId()), "one id, one operation: " + op.getOperId());

		Accounts.addOrg(factory, "t12l_o");
		Accounts.addUser(factory, "t12l_o", "t12l_u", "t12l_pw");
		HttpHeaders h = session(rest, "t12l_u", "t12l_pw");
		try {
			post(rest, "/eacl/userset/styles", h, "action", "save", "theme", "t12l");
			// The expected line holds the user id and the local client address in brackets, then
			// the captions, then the operation id in parentheses. The whole output is the failure
			// message.
			assertTrue(out.getOut().contains("[t12l_u@127.0.0.1] 个人设置 / 修改皮肤 (EPER0001MS)"), out.getOut());
			// the login catalogue keeps its login and logout out of the log
			assertFalse(out.getOut().contains("(ELXX2501LG)"));
		} finally {
			post(rest, "/eacl/login?action=logout", h);
			jdbc.update("DELETE FROM EACL_USERSETTINGS WHERE USERID_ = 't12l_u'");
			Accounts.remove(factory, "t12l_o", "t12l_u");
		}
		// This is checked after the finally block because the logout line could only appear once
		// the logout there has run.
		assertFalse(out.getOut().contains("(ELXX2501LO)"));
	}
}
