/*
 * Switches the org and user services to read a second database and then back. The test creates and
 * fills an org table and a user table in the data source named by eacl.thirddb.name, then switches
 * the factory to third-party mode over those tables. It checks that the services then handed out
 * read tree, paging, search, password and membership data from those tables and refuse writes. The
 * switch back runs in finally, so even a failed assertion returns the shared context to tree mode,
 * after which the third-party rows are no longer visible.
 */
package com.mellavex.eacl.userorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.OrgType;
import com.mellavex.eacl.ThirdDb;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.org.BaseConfig;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.thirdtree.OrgServiceThirdDbImpl;
import com.mellavex.eacl.user.userthirdimpl.ThirdDbUserService;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.jdbc.ConnectFactoryManager;

/** J132/J164 third-party mode: the org/user services read a second database, then the tree mode comes back. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ThirdDbModeTest {
	@Autowired
	private UserOrgServiceFactory factory;
	@Autowired
	private ConnectFactoryManager connections;
	@Autowired
	private BaseConfig baseConfig;
	@Value("${eacl.thirddb.name}")
	private String ds;

	@Test
	void servicesReadTheThirdPartyDatabaseAndSwitchBack() throws Exception {
		// The tables are created only if missing and then emptied, so rows from an earlier run
		// cannot change the counts below.
		try (Connection c = connections.getConnectionFactory(ds, true).getConnection(); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS T5_ORG (ORGID_ VARCHAR(50) PRIMARY KEY, CAPTION_ VARCHAR(200), PARENTID_ VARCHAR(50))");
			st.execute("CREATE TABLE IF NOT EXISTS T5_USER (USERID_ VARCHAR(50) PRIMARY KEY, CAPTION_ VARCHAR(100), ORGID_ VARCHAR(50), PASSWORD_ VARCHAR(100))");
			st.execute("DELETE FROM T5_ORG");
			st.execute("DELETE FROM T5_USER");
			// Two orgs go in, a root with parent "--" and a child under it, plus one user in the
			// child; findAll therefore counts 2 and the search for child finds 1.
			st.execute("INSERT INTO T5_ORG VALUES ('t5_r', 'Third root', '--'), ('t5_c', 'Third child', 't5_r')");
			st.execute("INSERT INTO T5_USER VALUES ('t5_tu', 'Third user', 't5_c', 'secret')");
		}
		// From here on the factory's org type and the services it returns come from the named data
		// source and the two tables.
		ThirdDb.switchTo(factory, ds, "T5_ORG", "T5_USER", "password");
		try {
			assertEquals(OrgType.Org_ThirdTree, factory.getOrgConfig().getOrgType());
			OrgService os = factory.getOrgService();
			UserService us = factory.getUserService();
			// The factory returns different implementation classes after the switch, so services
			// must be fetched again rather than reused from before.
			assertTrue(os instanceof OrgServiceThirdDbImpl);
			assertTrue(us instanceof ThirdDbUserService);

			List<Org> roots = os.findRootOrgs(new OrgContext(), new PageRequest()).list();
			assertEquals("t5_r", roots.get(0).getOrgid());
			assertEquals("Third child", os.findOrgs(new OrgContext(), "t5_r", false, new PageRequest()).list().get(0).getCaption());
			assertEquals(2, os.findAll(new OrgContext(), new PageRequest()).getTotalCount());
			assertEquals(1, os.search("child", new OrgContext(), new PageRequest()).getTotalCount());

			User u = us.query("t5_tu", true);
			assertEquals("t5_c", u.getOrgid());
			assertEquals("Third user", us.find("t5_c", new PageRequest()).list().get(0).getCaption());
			// checkPassword succeeds with the password as inserted into the user table.
			assertTrue(us.checkPassword(u, "secret"));
			// getOrgs maps org id to caption, here t5_c to its caption in the third-party table.
			assertEquals("Third child", us.getOrgs("t5_tu", true).get("t5_c"));
			// the third-party source is read-only
			Org o = new Org();
			o.setOrgid("t5_new");
			o.setParentId("--");
			assertThrows(RuntimeException.class, () -> os.add(o));
			assertThrows(RuntimeException.class, () -> us.delete("t5_c", "t5_tu"));
		} finally {
			ThirdDb.switchBack(baseConfig);
		}
		// After the switch back the tree service no longer finds t5_r, because it reads its own
		// tables again.
		assertEquals(OrgType.Org_Tree, factory.getOrgConfig().getOrgType());
		assertFalse(factory.getOrgService() instanceof OrgServiceThirdDbImpl);
		assertNull(factory.getOrgService().query(new OrgContext(), "t5_r", false));
	}
}
