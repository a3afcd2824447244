/*
 * Boots the whole application and checks that the user/org factory chose the tree org service and
 * the plain user service for the configured org type. It then breaks the schema and checks that
 * reInit rebuilds it. The schema is read from information_schema through the injected DataSource.
 * View names there carry the system table prefix from ServerChecker, upper-cased to match how the
 * database stores unquoted names. After reInit the factory hands out a new OrgService, so any
 * caller holding the old one must fetch it again.
 */
package com.mellavex.eacl.userorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.OrgType;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.tree.OrgServiceTreeImpl;
import com.mellavex.eacl.user.userimpl.UserServiceImpl;
import com.mellavex.ecore.server.ServerChecker;

/** Orgs and users at start: the services are picked by the org type of orgmgr-config.xml and their tables repaired. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UserOrgStartupTest {
	@Autowired
	private UserOrgServiceFactory factory;
	@Autowired
	private DataSource db;
	@Autowired
	private ServerChecker checker;

	/**
	 * Binds the parameters in order starting at index 1 and reads column 1 of the first row. It
	 * assumes the query returns a row, which a count(*) always does. The ResultSet is closed along
	 * with the statement by try-with-resources.
	 */
	private static int count(Connection c, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void startPicksTheTreeServicesAndRepairsTheTables() throws Exception {
		assertEquals(OrgType.Org_Tree, factory.getOrgConfig().getOrgType());
		assertTrue(factory.getOrgService() instanceof OrgServiceTreeImpl);
		assertTrue(factory.getUserService() instanceof UserServiceImpl);
		// One IN query checks both views, so a count of 2 means each exists exactly once.
		String views = "select count(*) from information_schema.views where table_name in (?, ?)", prefix = checker.getSystableprefix().toUpperCase();
		try (Connection c = db.getConnection(); Statement st = c.createStatement()) {
			String col = "select count(*) from information_schema.columns where table_name='EACL_USER' and column_name='EMAIL_'";
			assertEquals(2, count(c, views, prefix + "_EACL_V_ORG", prefix + "_EACL_V_USER"));
			assertEquals(1, count(c, "select count(*) from information_schema.tables where table_name='EACL_USERORG'"));
			// The prefix is used as returned here, not upper-cased; this relies on unquoted
			// identifiers being case-insensitive.
			st.execute("drop view " + checker.getSystableprefix() + "_EACL_V_USER");
			// Dropping one view and one column imitates a damaged schema. The count of 0 below
			// proves the damage took effect before reInit is asked to repair both.
			st.execute("alter table EACL_USER drop column EMAIL_");
			assertEquals(0, count(c, col));
			OrgService before = factory.getOrgService();
			factory.reInit();
			assertEquals(1, count(c, col));
			assertEquals(2, count(c, views, prefix + "_EACL_V_ORG", prefix + "_EACL_V_USER"));
			// Not the same instance: reInit replaces the service objects rather than updating them
			// in place.
			assertNotSame(before, factory.getOrgService());
		}
	}
}
