package com.mellavex.eacl.system;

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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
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
import com.mellavex.eacl.org.OrgContext;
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
		Class<?>[] catalogues = { ElxxModuleOperationRegistory.class, EaclUserOrgModuleOperationRegistory.class,
				EaclRoleModuleOperationRegistory.class, EaclOrgSettingModuleOperationRegistory.class, EaclOrgCfgModuleOperationRegistory.class,
				EaclFreeaccessModuleOperationRegistory.class, EaclAuditPmModuleOperationRegistory.class, ESecretKeyOperationRegistry.class,
				EperModuleOperationRegistory.class, ETokenModuleOperationRegistry.class };
		for (Class<?> c : catalogues)
			assertEquals(1, ctx.getBeanNamesForType(c).length, c.getName());
		Set<String> ids = new HashSet<>();
		for (SystemModuleOperationRegistry r : ctx.getBeansOfType(SystemModuleOperationRegistry.class).values())
			for (Operation op : r.getAllOperations())
				assertTrue(ids.add(op.getOperId()), "one id, one operation: " + op.getOperId());

		Org o = new Org();
		o.setOrgid("t12l_o");
		o.setCaption("T12 log org");
		o.setParentId("--");
		o.setEnabled(true);
		factory.getOrgService().add(o);
		User u = new User();
		u.setUserid("t12l_u");
		u.setCaption("T12 log user");
		u.setOrgid("t12l_o");
		u.setPassword("t12l_pw");
		u.setEnabled(true);
		factory.getUserService().add(u);
		String cookie = ClusterSyncTest.login(rest, "t12l_u", "t12l_pw");
		try {
			MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
			form.add("action", "save");
			form.add("theme", "t12l");
			ClusterSyncTest.post(rest, cookie, "/eacl/userset/styles", form);
			assertTrue(out.getOut().contains("[t12l_u@127.0.0.1] 个人设置 / 修改皮肤 (EPER0001MS)"), out.getOut());
			// the login catalogue keeps its login and logout out of the log
			assertFalse(out.getOut().contains("(ELXX2501LG)"));
		} finally {
			ClusterSyncTest.post(rest, cookie, "/eacl/login?action=logout", new LinkedMultiValueMap<>());
			jdbc.update("DELETE FROM EACL_USERSETTINGS WHERE USERID_ = 't12l_u'");
			factory.getUserService().delete("t12l_o", "t12l_u");
			factory.getOrgService().delete(new OrgContext(), "t12l_o");
		}
		assertFalse(out.getOut().contains("(ELXX2501LO)"));
	}
}
