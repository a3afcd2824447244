/*
 * Tests the org and user table configuration at /eacl/orgcfg against a second data source named
 * thirddb. Its tables T8_ORG and T8_USER are created and filled once for the class in setUp and
 * dropped in tearDown; the PER_CLASS lifecycle lets these non-static methods run as @BeforeAll and
 * @AfterAll. A local org t8c is also created, with user t8cu, who has no rights on this page.
 * THIRD holds the request parameters that map the third-party tables, and third puts the
 * parameters of one action in front of them.
 */
package com.mellavex.eacl.web.userorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.OrgConfig;
import com.mellavex.ecore.server.WorkDir;
import com.mellavex.jdbc.ConnectFactoryManager;

/** Table configuration from /eacl/orgcfg, with a third-party org/user store on the second database. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OrgCfgWebTest extends WebSupport {
	static final String C = "/eacl/orgcfg";
	/**
	 * Key/value pairs in order: the data source, the org and user tables, an empty encrypttype,
	 * tree root "0", and JSON lists mapping each property name to its column, such as userid to
	 * UID and password to PWD.
	 */
	static final Object[] THIRD = { "dsname", "thirddb", "orgtname", "T8_ORG", "usertname", "T8_USER", "encrypttype", "", "treeroot", "0",
			"treeid", "orgid", "treeupid", "parentId", "orgprops",
			"[{\"name\":\"orgid\",\"caption\":\"代码\",\"field\":\"ID\"},{\"name\":\"caption\",\"caption\":\"名称\",\"field\":\"NAME\"},"
					+ "{\"name\":\"parentId\",\"caption\":\"上级\",\"field\":\"UPID\"}]",
			"userprops", "[{\"name\":\"userid\",\"caption\":\"代码\",\"field\":\"UID\"},{\"name\":\"caption\",\"caption\":\"名称\",\"field\":\"UNAME\"},"
					+ "{\"name\":\"orgid\",\"caption\":\"机构\",\"field\":\"DEPT\"},{\"name\":\"password\",\"caption\":\"密码\",\"field\":\"PWD\"}]" };
	@Autowired
	ConnectFactoryManager connFactories;
	@Autowired
	WorkDir workDir;

	@BeforeAll
	void setUp() throws SQLException {
		thirdDb("CREATE TABLE T8_ORG(ID VARCHAR(50) PRIMARY KEY, NAME VARCHAR(100), UPID VARCHAR(50))",
				"CREATE TABLE T8_USER(UID VARCHAR(50) PRIMARY KEY, UNAME VARCHAR(100), DEPT VARCHAR(50), PWD VARCHAR(100))",
				"INSERT INTO T8_ORG VALUES('T8A','T8 Dept A','0'),('T8A1','T8 Dept A1','T8A'),('T8B','T8 Dept B','0')",
				"INSERT INTO T8_USER VALUES('t8tu1','T8 Third 1','T8A1','p1'),('t8tu2','T8 Third 2','T8A1','p2'),('t8tu3','T8 Third 3','T8B','p3')");
		String a = admin();
		ok(a, "/eacl/orgmgr", "add", "orgid", "t8c", "caption", "T8 Cfg", "parentId", "--");
		ok(a, "/eacl/usermgr", "add", "userid", "t8cu", "caption", "T8 Cfg User", "orgid", "t8c");
	}

	@AfterAll
	void tearDown() throws SQLException {
		String a = admin();
		ok(a, "/eacl/usermgr", "remove", "userids", "t8cu", "orgid", "t8c");
		ok(a, "/eacl/orgmgr", "remove", "deptid", "t8c");
		thirdDb("DROP TABLE T8_ORG", "DROP TABLE T8_USER");
	}

	/**
	 * Opens a connection from the thirddb factory and runs each statement in order on one
	 * Statement; try-with-resources closes both, also when a statement throws.
	 */
	void thirdDb(String... sql) throws SQLException {
		try (Connection c = connFactories.getConnectionFactory("thirddb", true).getConnection(); Statement st = c.createStatement()) {
			for (String s : sql)
				st.execute(s);
		}
	}

	/**
	 * Copies the caller's pairs first and THIRD after them: third("testcfg", "type", "1") yields
	 * those three values followed by all of THIRD, so a key the caller gives, such as orgtname,
	 * appears a second time with THIRD's value.
	 */
	static Object[] third(Object... kv) {
		Object[] all = Arrays.copyOf(kv, kv.length + THIRD.length);
		System.arraycopy(THIRD, 0, all, kv.length, THIRD.length);
		return all;
	}

	JSONObject conf(String cookie) {
		return new JSONObject(ok(cookie, C, "getthirddsconf"));
	}

	@Test
	void tableConfigurationPage() {
		String page = ok(admin(), C);
		// The page shows the local settings: no third-party db, root "--" and parentId as the
		// upward field; t8cu's failure mentions view.
		assertTrue(page.contains("id=\"isthirddb\">false<") && page.contains("id=\"treeroot\">--<") && page.contains("id=\"treeupid\">parentId<"), page);
		assertTrue(fails(login("t8cu", "t8cu"), C).contains("view"));
	}

	@Test
	void listDatasources() {
		String names = ok(admin(), C, "getconns");
		// The data source names start with CRLF and are split on it.
		assertTrue(names.startsWith("\r\n") && Arrays.asList(names.split("\r\n")).contains("thirddb"), names);
	}

	@Test
	void checkATableExists() {
		String a = admin();
		assertEquals("true", ok(a, C, "checktable", "dsname", "thirddb", "tablename", "T8_ORG"));
		assertEquals("false", ok(a, C, "checktable", "dsname", "thirddb", "tablename", "T8_NONE"));
	}

	@Test
	void columnsOfATable() {
		String a = admin();
		// Column names come back sorted by name, and an unknown table gives an error.
		assertEquals("[\"DEPT\",\"PWD\",\"UID\",\"UNAME\"]", ok(a, C, "gettablefields", "dsname", "thirddb", "tablename", "T8_USER"));
		assertTrue(fails(a, C, "gettablefields", "dsname", "thirddb", "tablename", "T8_NONE").contains("表不存在"));
	}

	@Test
	void currentThirdPartyConfiguration() {
		JSONObject c = conf(admin());
		assertFalse(c.getBoolean("isthirddb"));
		assertEquals("EACL_ORG", c.getString("orgtname"));
		// With no third-party store, the config names the local org table and the data source "*".
		assertEquals("*", c.getString("dsname"));
	}

	@Test
	void testAThirdPartyMapping() {
		String a = admin();
		// Each case is the test type, the id and a fragment expected in the returned data; for
		// type 3 with org T8A1, for example, the data lists its two users t8tu1 and t8tu2.
		String[][] cases = { { "1", "t8tu1", "[\"t8tu1\",\"T8 Third 1\",\"T8A1\"]" }, { "3", "T8A1", "[[\"t8tu1\",\"T8 Third 1\",\"T8A1\"],[\"t8tu2\",\"T8 Third 2\",\"T8A1\"]]" },
				{ "4", "", "\"T8A\",\"T8 Dept A\"" }, { "5", "T8A", "[[\"T8A1\",\"T8 Dept A1\",\"T8A\"]]" }, { "6", "T8B", "[\"T8B\",\"T8 Dept B\",\"0\"]" } };
		for (String[] t : cases) {
			JSONObject r = new JSONObject(ok(a, C, third("testcfg", "type", t[0], "id", t[1])));
			assertEquals("测试成功", r.getString("res"));
			assertTrue(r.get("data").toString().contains(t[2]), r.toString());
		}
		// Type 2 checks a password against the PWD column: p1 succeeds for t8tu1, while a wrong
		// one gets a failure message.
		assertEquals("测试成功", new JSONObject(ok(a, C, third("testcfg", "type", "2", "id", "t8tu1", "pwd", "p1"))).getString("res"));
		assertTrue(new JSONObject(ok(a, C, third("testcfg", "type", "2", "id", "t8tu1", "pwd", "bad"))).getString("res").contains("不正确"));
		assertTrue(new JSONObject(ok(a, C, third("testcfg", "type", "1", "id", "t8none"))).getString("res").contains("没查到用户"));
		// With only a missing user table and an empty mapping, the answer carries fail true.
		assertTrue(new JSONObject(ok(a, C, "testcfg", "dsname", "thirddb", "usertname", "T8_NONE", "userprops", "[]")).getBoolean("fail"));
	}

	@Test
	void switchToTheThirdPartyStoreAndBack() {
		assertTrue(fails(login("t8cu", "t8cu"), C, third("savethirdds")).contains("完全控制"));
		// A switch refused for a missing table leaves the data source as it was.
		fails(admin(), C, third("savethirdds", "orgtname", "T8_NONE"));
		assertEquals("*", conf(admin()).getString("dsname"));
		// The org sort settings are read before the switch so they can be restored afterwards with
		// saveOrgSet.
		JSONObject set = new JSONObject(ok(admin(), "/eacl/orgset", "getorgSet"));
		// From here the org and user pages read the thirddb tables, so the finally block switches
		// back with saveorgtype type 1 whatever fails.
		ok(admin(), C, third("savethirdds"));
		try {
			String a = admin();
			assertTrue(conf(a).getBoolean("isthirddb"));
			// Without the backup of the old config, reading the page keeps the stored one.
			new File(workDir.getWorkDir(), "vfs/root/products/eacl/orgmgr-config-bak.xml").delete();
			ok(a, C);
			// A new OrgConfig reads the stored configuration, which still says third-party.
			assertTrue(new OrgConfig().isThirdDb());
			// Browsing under the root "0" shows the third-party orgs and not the local t8c; t8tu1
			// logs in with its PWD value, and adding an org is refused while the store is
			// third-party.
			String xml = ok(a, "/eacl/orgmgr", "browseOrgs", "parentId", "0");
			assertTrue(xml.contains("value=\"T8A\"") && xml.contains("value=\"T8B\"") && !xml.contains("t8c"), xml);
			assertTrue(ok(a, "/eacl/usermgr", "browseUsers", "deptid", "T8A1").contains("t8tu2"));
			login("t8tu1", "p1");
			assertTrue(fails(a, "/eacl/orgmgr", "add", "orgid", "t8x", "caption", "X", "parentId", "0").contains("第三方"));
		} finally {
			ok(admin(), C, "saveorgtype", "type", "1");
		}
		String a = admin();
		saveOrgSet(a, set); // the switch dropped the sort settings
		assertFalse(conf(a).getBoolean("isthirddb"));
		// Back on the local store, org t8c is found again.
		assertTrue(ok(a, "/eacl/orgmgr", "query", "deptid", "t8c").contains("T8 Cfg"));
	}

	@Test
	void switchTheOrgType() {
		assertTrue(fails(login("t8cu", "t8cu"), C, "saveorgtype", "type", "2", "freq", "Q").contains("完全控制"));
		// Org type 2 with frequency Q and history editing turns on oldisSc and canmodify and shows
		// the frequency on the org page; the finally block sets type 1 again, so oldisSc reads
		// false afterwards.
		ok(admin(), C, "saveorgtype", "type", "2", "freq", "Q", "canModifyHistory", "true");
		try {
			JSONObject c = conf(admin());
			assertTrue(c.getBoolean("oldisSc") && c.getBoolean("canmodify"), c.toString());
			assertEquals("Q", c.getString("freq"));
			assertTrue(ok(admin(), "/eacl/orgmgr").contains("id=\"scfreq\">Q<"));
		} finally {
			ok(admin(), C, "saveorgtype", "type", "1");
		}
		assertFalse(conf(admin()).getBoolean("oldisSc"));
	}
}
