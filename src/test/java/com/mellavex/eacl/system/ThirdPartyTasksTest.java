/*
 * Switches the program's org and user source to two tables in the second H2 database, then runs
 * the third-party background tasks against them. Before any test, the tables are created and
 * refilled with one org and one user, and the factory is switched so its services read those
 * tables. After all tests, the switch is undone before the rows are deleted. One test runs the
 * daily table check while the user count rises past the licence and falls back. The other starts
 * the polling of changed users and waits for a role-matching log line.
 */
package com.mellavex.eacl.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import com.mellavex.eacl.OrgType;
import com.mellavex.eacl.ThirdDb;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.BaseConfig;
import com.mellavex.eacl.tablecfg.TableCfgManager;
import com.mellavex.eacl.tablecfg.TableState;
import com.mellavex.eacl.tablecfg.ThirdTableCfgTask;
import com.mellavex.eacl.user.userthirdimpl.ThirdUserUpdate;
import com.mellavex.jdbc.ConnectFactoryManager;

/** The program is switched to a third-party org/user database (the second H2 database) and back. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@ExtendWith(OutputCaptureExtension.class)
class ThirdPartyTasksTest {
	@Autowired
	private UserOrgServiceFactory factory;
	@Autowired
	private ConnectFactoryManager connections;
	@Autowired
	private BaseConfig baseConfig;
	@Autowired
	private TableCfgManager tableCfg;
	@Autowired
	private ThirdUserUpdate userUpdate;
	/**
	 * Name of the third-party data source. sql() and the row inserts open their connections
	 * through it, and ThirdDb.switchTo points the program at it.
	 */
	@Value("${eacl.thirddb.name}")
	private String ds;

	/**
	 * Runs each statement in the given order on one Statement. Connection and statement are closed
	 * by try-with-resources even when a statement throws.
	 */
	private void sql(String... statements) throws Exception {
		try (Connection c = connections.getConnectionFactory(ds, true).getConnection(); Statement st = c.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	@BeforeAll
	void useTheThirdPartyDatabase() throws Exception {
		// Both tables are emptied after creation so rows left by an earlier, aborted run do not
		// change the user count. The one user's MODIFIED_ is a day old, so it stays out of the
		// polling window until a test updates it.
		sql("CREATE TABLE IF NOT EXISTS T12_ORG (ORGID_ VARCHAR(50) PRIMARY KEY, CAPTION_ VARCHAR(100), PARENTID_ VARCHAR(50))",
				"CREATE TABLE IF NOT EXISTS T12_USER (USERID_ VARCHAR(50) PRIMARY KEY, CAPTION_ VARCHAR(100), ORGID_ VARCHAR(50), MODIFIED_ TIMESTAMP)",
				"DELETE FROM T12_ORG", "DELETE FROM T12_USER", "INSERT INTO T12_ORG VALUES ('t12t_o', 'Third org', '--')",
				"INSERT INTO T12_USER VALUES ('t12t_u', 'Third user', 't12t_o', DATEADD(DAY, -1, CURRENT_TIMESTAMP))");
		// The rows must exist before the switch, since the org type checked next comes from the
		// switched configuration.
		ThirdDb.switchTo(factory, ds, "T12_ORG", "T12_USER");
		assertEquals(OrgType.Org_ThirdTree, factory.getOrgConfig().getOrgType());
	}

	@AfterAll
	void backToTheTree() throws Exception {
		// Switching back comes first, so the program stops reading T12_ORG and T12_USER before
		// they are emptied.
		ThirdDb.switchBack(baseConfig);
		sql("DELETE FROM T12_ORG", "DELETE FROM T12_USER");
		assertEquals(OrgType.Org_Tree, factory.getOrgConfig().getOrgType());
		assertEquals(TableState.STATE_NORMAL, tableCfg.getTableState());
	}

	@Test
	void dailyTableCheckRecordsUsersOverTheLicence() throws Exception {
		// The task is built from the services the factory hands out after the switch, so it counts
		// the third-party tables.
		ThirdTableCfgTask task = new ThirdTableCfgTask(factory.getOrgService(), factory.getUserService());
		// With one user in T12_USER, the check leaves the table state normal.
		task.run();
		assertEquals(TableState.STATE_NORMAL, tableCfg.getTableState());
		try (Connection c = connections.getConnectionFactory(ds, true).getConnection();
				PreparedStatement ps = c.prepareStatement("INSERT INTO T12_USER VALUES (?, 'X', 't12t_o', NULL)")) {
			// Adds twenty users, 21 in all, which pushes the count over the licence. MODIFIED_ is
			// NULL, so under SQL comparison rules the polling query's MODIFIED_ > ? never matches
			// them.
			for (int i = 1; i <= 20; i++) {
				ps.setString(1, "t12t_x" + i);
				ps.execute();
			}
		}
		try {
			task.run();
			assertEquals(TableState.STATE_USER_OVER, tableCfg.getTableState());
		} finally {
			// The extra users are removed even when the assertion fails, so the next run and the
			// polling test again see one user.
			sql("DELETE FROM T12_USER WHERE USERID_ LIKE 't12t_x%'");
		}
		// A further run with one user restores the normal state, showing that each run works out
		// the state again instead of keeping the earlier one.
		task.run();
		assertEquals(TableState.STATE_NORMAL, tableCfg.getTableState());
	}

	@Test
	void pollingPicksUpAChangedUserForRoleMatching(CapturedOutput out) throws Exception {
		// The query's two parameters bound a MODIFIED_ window, and only users changed inside it
		// are picked up.
		userUpdate.startSchedule(1, "SELECT USERID_ FROM T12_USER WHERE MODIFIED_ > ? AND MODIFIED_ <= ?");
		try {
			// Moves t12t_u's MODIFIED_ to now, so it falls inside the next poll's window.
			sql("UPDATE T12_USER SET MODIFIED_ = CURRENT_TIMESTAMP WHERE USERID_ = 't12t_u'");
			long until = System.currentTimeMillis() + 15000;
			// Waits up to 15 s, checking every 200 ms, for the log line naming the changed user.
			while (!out.getOut().contains("resource=t12t_u 'Third user'") && System.currentTimeMillis() < until)
				Thread.sleep(200);
		} finally {
			// Stopping in finally keeps the schedule from running on into the other tests when the
			// wait or the update throws.
			userUpdate.stopSchedule();
		}
		assertTrue(out.getOut().contains("(EACL2601ZZ)"), out.getOut());
		assertTrue(out.getOut().contains("resource=t12t_u 'Third user'"));
	}
}
