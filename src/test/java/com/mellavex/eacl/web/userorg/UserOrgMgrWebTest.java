/*
 * Exercises /eacl/usermgr and /eacl/orgmgr end to end on a random port: browse, query, defaults,
 * add, edit, remove, lock, locate, search, history, export and import. Admin calls are expected to
 * succeed and most of t8mu1's calls to be refused. addOrgsAndUsers builds root t8m with children
 * t8m1 and t8m2 and puts t8mu1 and t8mu2 in t8m1. removeThem deletes users first, then the
 * children, then the root. Tests that add or change records set them back before returning,
 * because other tests check that t8m2 holds no users and that captions keep their setup values.
 */
package com.mellavex.eacl.web.userorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellavex.eacl.PmService;
import com.mellavex.eacl.RestKit;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmHost;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Users and orgs from /eacl/usermgr and /eacl/orgmgr, as admin and as a user without rights (t8mu1). */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UserOrgMgrWebTest extends WebSupport {
	static final String O = "/eacl/orgmgr", U = "/eacl/usermgr";

	/**
	 * Used to grant and clear t8mu1's permissions directly, without going through the web layer.
	 */
	@Autowired
	PmService pms;

	@BeforeAll
	void addOrgsAndUsers() {
		String a = admin();
		// parentId -- makes t8m a top-level org, which browseChildOrgs checks by browsing under
		// --.
		ok(a, O, "add", "orgid", "t8m", "caption", "T8 Root", "parentId", "--", "enabled", "true");
		ok(a, O, "add", "orgid", "t8m1", "caption", "T8 One", "parentId", "t8m", "enabled", "true");
		ok(a, O, "add", "orgid", "t8m2", "caption", "T8 Two", "parentId", "t8m", "enabled", "true");
		// readOneUser expects the orgcaption sent here back as the user's orgcaption value.
		ok(a, U, "add", "userid", "t8mu1", "caption", "T8 User1", "orgid", "t8m1", "orgcaption", "T8 One");
		ok(a, U, "add", "userid", "t8mu2", "caption", "T8 User2", "orgid", "t8m1", "orgcaption", "T8 One");
	}

	@AfterAll
	void removeThem() {
		String a = admin();
		// Users are removed first, because deleteOrgs shows that an org still holding users cannot
		// be removed.
		ok(a, U, "remove", "userids", "t8mu1;t8mu2", "orgid", "t8m1");
		ok(a, O, "remove", "deptid", "t8m1;t8m2");
		ok(a, O, "remove", "deptid", "t8m");
	}

	/**
	 * t8mu1 holds grants only briefly inside editUserAndResetPassword, so the tests expect calls
	 * made with it to be refused.
	 */
	String user() {
		return login("t8mu1", "t8mu1");
	}

	@Test
	void browseUsersOfAnOrg() {
		String a = admin(), xml = ok(a, U, "browseUsers", "deptid", "t8m1");
		assertTrue(xml.contains("value=\"t8mu1\"") && xml.contains("value=\"t8mu2\""), xml);
		// An org with no users yields an empty body.
		assertEquals("", ok(a, U, "browseUsers", "deptid", "t8m2"));
		// An unknown org id is refused, and the message names it.
		assertTrue(fails(a, U, "browseUsers", "deptid", "t8nope").contains("t8nope"));
	}

	@Test
	void readOneUser() {
		String xml = ok(admin(), U, "query", "userid", "t8mu1");
		assertTrue(xml.contains("name=\"caption\" showval=\"T8 User1\"") && xml.contains("name=\"orgcaption\" value=\"T8 One\""), xml);
		assertFalse(xml.contains("\"password\""));
	}

	@Test
	void defaultsForANewUser() {
		String xml = ok(admin(), U, "getdefault", "orgid", "t8m1", "orgcaption", "T8 One");
		assertTrue(xml.contains("name=\"orgid\" showval=\"t8m1\"") && xml.contains("name=\"enabled\" showval=\"是\" value=\"true\""), xml);
	}

	@Test
	void addUser() {
		String a = admin();
		assertEquals("success", ok(a, U, "add", "userid", "t8mu3", "caption", "T8 User3", "orgid", "t8m2", "editpwd", "true",
				"password", "Pw_t8mu3"));
		// Logging in with Pw_t8mu3 is expected to succeed, which shows editpwd applied the
		// password.
		login("t8mu3", "Pw_t8mu3");
		assertTrue(fails(a, U, "add", "userid", "t8mu4", "caption", "", "orgid", "t8m2").contains("用户名称不能为空"));
		assertTrue(fails(user(), U, "add", "userid", "t8mu4", "caption", "U4", "orgid", "t8m2").contains("新增"));
		ok(a, U, "remove", "userids", "t8mu3", "orgid", "t8m2");
	}

	@Test
	void editUserAndResetPassword() {
		String a = admin();
		assertTrue(fails(user(), U, "edit", "userid", "t8mu2", "caption", "X", "orgid", "t8m1").contains("编辑"));
		// Edit and create rights on the org sent do not reach a user of another org.
		PmHost host = PmHost.createPmHost("t8mu1", AuthType.USER.getType());
		// savePm sets t8mu1's grants to edit and create on t8m2; the finally block passes an empty
		// list to clear them again.
		pms.savePm(host, List.of(orgGrant("edit"), orgGrant("create")));
		try {
			assertTrue(fails(user(), U, "edit", "userid", "t8mu2", "caption", "X", "orgid", "t8m2").contains("编辑"));
		} finally {
			pms.savePm(host, List.of());
		}
		// The caption change is checked through query and the password through a login; the last
		// edit restores both for the other tests.
		ok(a, U, "edit", "userid", "t8mu2", "caption", "T8 User2b", "orgid", "t8m1", "editpwd", "true", "password", "New_t8mu2");
		assertTrue(ok(a, U, "query", "userid", "t8mu2").contains("value=\"T8 User2b\""));
		assertEquals(200, RestKit.login(rest, "t8mu2", "t8mu2").getStatusCodeValue());
		login("t8mu2", "New_t8mu2");
		ok(a, U, "edit", "userid", "t8mu2", "caption", "T8 User2", "orgid", "t8m1", "editpwd", "true", "password", "t8mu2");
	}

	/**
	 * Builds a grant of op on EACL$1$t8m2, the tree id of org t8m2 (the same form orgTree uses),
	 * with module EACL and resource type 1.
	 */
	static Permission orgGrant(String op) {
		Permission p = new Permission("EACL$1$t8m2", op, null, 0, "admin");
		p.setModuleType("EACL");
		p.setResourceType(1);
		return p;
	}

	@Test
	void removeUsersFromAnOrg() {
		String a = admin();
		ok(a, U, "add", "userid", "t8mu5", "caption", "T8 User5", "orgid", "t8m2");
		assertTrue(fails(user(), U, "remove", "userids", "t8mu5", "orgid", "t8m2").contains("删除"));
		// An empty userids list is refused as required input.
		assertTrue(fails(a, U, "remove", "userids", "", "orgid", "t8m2").contains("不能为空"));
		assertEquals("success", ok(a, U, "remove", "userids", "t8mu5", "orgid", "t8m2"));
		assertEquals("", ok(a, U, "browseUsers", "deptid", "t8m2"));
	}

	@Test
	void addUserToAnotherOrg() {
		String a = admin();
		// The same arguments serve three calls: refused for t8mu1, accepted for admin, then
		// refused because the link already exists.
		Object[] add = { "addUserOrg", "userid", "t8mu1", "orgid", "t8m2", "orgcaption", "T8 Two" };
		assertTrue(fails(user(), U, add).contains("新增"));
		assertEquals("success", ok(a, U, add));
		// After the add, query lists the second org under orgids.
		assertTrue(ok(a, U, "query", "userid", "t8mu1").contains("name=\"orgids\" value=\"t8m2\""));
		assertTrue(fails(a, U, add).contains("已存在"));
		ok(a, U, "remove", "userids", "t8mu1", "orgid", "t8m2");
		assertEquals("", ok(a, U, "browseUsers", "deptid", "t8m2"));
	}

	@Test
	void locateUser() {
		String a = admin();
		// The answer is the path from the start ids down to the match: org t8m, org t8m1, then the
		// user id, joined by commas.
		assertEquals("t8m,t8m1,t8mu2", ok(a, U, "locateuser", "text", "T8 User2", "start", "--,t8m"));
		// A lone * matches nothing and gives an empty answer.
		assertEquals("", ok(a, U, "locateuser", "text", "*"));
	}

	@Test
	void exportUsers() throws Exception {
		// The export is a zip; unzip maps each entry name to its text, whose rows are
		// tab-separated.
		Map<String, String> f = unzip(call(admin(), byte[].class, U, "doexport").getBody());
		assertTrue(f.get("user.txt").contains("t8mu1\tT8 User1\tt8m1"), f.toString());
		// userorg.txt rows link a user to an org: user id, org id, org caption.
		assertTrue(f.get("userorg.txt").contains("t8mu2\tt8m1\tT8 One"), f.toString());
	}

	@Test
	void importTheExportedUsers() {
		String a = admin();
		// t8mu6 is exported and then removed, so only the import can bring it back.
		ok(a, U, "add", "userid", "t8mu6", "caption", "T8 User6", "orgid", "t8m2", "orgcaption", "T8 Two");
		byte[] zip = call(a, byte[].class, U, "doexport").getBody();
		ok(a, U, "remove", "userids", "t8mu6", "orgid", "t8m2");
		assertEquals("{\"msg\":\"导入成功\"}", ok(a, U + "?action=doimport", "file", file("users.zip", zip)));
		String xml = ok(a, U, "browseUsers", "deptid", "t8m2");
		// Splitting on the id gives one more piece than there are matches; for example, one match
		// gives 2 pieces. So 1 means the import did not duplicate the user.
		assertEquals(1, xml.split("value=\"t8mu6\"").length - 1, xml);
		// The same bytes under a .txt name are refused.
		assertTrue(ok(a, U + "?action=doimport", "file", file("users.txt", zip)).contains("不允许上传"));
		ok(a, U, "remove", "userids", "t8mu6", "orgid", "t8m2");
	}

	@Test
	void orgUserPage() {
		String page = ok(admin(), O);
		assertTrue(page.contains("id=\"rootupid\">--<") && page.contains("id=\"org_lock\">true<") && page.contains("id=\"issc\">false<"), page);
		assertTrue(ok(user(), O).contains("id=\"org_grant\">false<"));
	}

	@Test
	void browseChildOrgs() {
		String a = admin(), xml = ok(a, O, "browseOrgs", "parentId", "t8m");
		assertTrue(xml.contains("value=\"t8m1\"") && xml.contains("value=\"T8 Two\""), xml);
		// childNum 2 counts t8m1 and t8m2; the expected string must match the XML attribute order
		// exactly.
		assertTrue(ok(a, O, "browseOrgs", "parentId", "--").contains("childNum=\"2\" isVirtual=\"false\" type=\"org\"><field name=\"orgid\" value=\"t8m\""));
		assertFalse(ok(user(), O, "browseOrgs", "parentId", "--").contains("t8m"));
	}

	@Test
	void readOneOrg() {
		String xml = ok(admin(), O, "query", "deptid", "t8m2");
		assertTrue(xml.contains("name=\"caption\" showval=\"T8 Two\"") && xml.contains("name=\"parentId\" showval=\"t8m\""), xml);
		// query needs a view right that t8mu1 lacks on t8m2.
		assertTrue(fails(user(), O, "query", "deptid", "t8m2").contains("查看"));
	}

	@Test
	void orgHistoryInTheSlowlyChangingMode() {
		// type 2 with freq M makes orgs keep a history; type 1 in the finally block switches back.
		ok(admin(), "/eacl/orgcfg", "saveorgtype", "type", "2", "freq", "M");
		try {
			String a = admin();
			ok(a, O, "edit", "orgid", "t8m2", "caption", "T8 Two v2", "parentId", "t8m", "enabled", "true");
			JSONArray h = new JSONArray(ok(a, O, "queryHistory", "deptid", "t8m2"));
			// Two rows, oldest first: the caption before the edit and the caption after it.
			assertEquals(2, h.length(), h.toString());
			assertEquals("T8 Two", h.getJSONObject(0).getString("caption"));
			assertEquals("T8 Two v2", h.getJSONObject(1).getString("caption"));
		} finally {
			ok(admin(), "/eacl/orgcfg", "saveorgtype", "type", "1");
		}
		String a = admin();
		// After switching back, the history is empty; the edit then restores the setup caption.
		assertEquals("[]", ok(a, O, "queryHistory", "deptid", "t8m2"));
		ok(a, O, "edit", "orgid", "t8m2", "caption", "T8 Two", "parentId", "t8m", "enabled", "true");
	}

	@Test
	void defaultsForANewOrg() {
		String xml = ok(admin(), O, "getdefault", "parentid", "t8m");
		assertTrue(xml.contains("name=\"caption\" showval=\"新机构\"") && xml.contains("name=\"parentId\" showval=\"t8m\""), xml);
	}

	@Test
	void rootParentId() {
		assertEquals("--", ok(admin(), O, "getRootUpId"));
	}

	@Test
	void searchOrgs() {
		String a = admin(), xml = ok(a, O, "search", "param", "{\"caption\":\"T8 One\"}");
		assertTrue(xml.contains("value=\"t8m1\"") && !xml.contains("t8m2"), xml);
		// A comma in the caption value searches for either caption.
		assertTrue(ok(a, O, "search", "param", "{\"caption\":\"T8 One,T8 Two\"}").contains("t8m2"));
		assertFalse(ok(user(), O, "search", "param", "{\"caption\":\"T8 One\"}").contains("t8m1"));
	}

	@Test
	void locateOrg() {
		String a = admin();
		// T8 T* matches T8 Two but not T8 One; the answer is the path t8m,t8m2.
		assertEquals("t8m,t8m2", ok(a, O, "locateorg", "text", "T8 T*", "start", "--,t8m"));
		assertEquals("", ok(a, O, "locateorg", "text", "*"));
	}

	@Test
	void addOrg() {
		String a = admin();
		assertEquals("success", ok(a, O, "add", "orgid", "t8m3", "caption", "T8 Three", "parentId", "t8m2", "tel", "555"));
		assertTrue(ok(a, O, "query", "deptid", "t8m3").contains("name=\"tel\" showval=\"555\""));
		assertTrue(fails(a, O, "add", "orgid", "t8m4", "caption", "", "parentId", "t8m2").contains("机构名称不能为空"));
		// An org id containing a space is refused.
		assertTrue(fails(a, O, "add", "orgid", "t8 m4", "caption", "X", "parentId", "t8m2").contains("不合法"));
		assertTrue(fails(user(), O, "add", "orgid", "t8m4", "caption", "X", "parentId", "t8m2").contains("新增"));
		ok(a, O, "remove", "deptid", "t8m3");
	}

	@Test
	void editOrg() {
		String a = admin();
		assertTrue(fails(user(), O, "edit", "orgid", "t8m1", "caption", "X", "parentId", "t8m").contains("编辑"));
		assertEquals("success", ok(a, O, "edit", "orgid", "t8m1", "caption", "T8 One", "parentId", "t8m", "governor", "Gov", "enabled", "true"));
		assertTrue(ok(a, O, "query", "deptid", "t8m1").contains("name=\"governor\" showval=\"Gov\""));
		assertTrue(fails(a, O, "edit", "orgid", "t8m1", "caption", "T8 One", "parentId", "").contains("上级机构id不能为空"));
	}

	@Test
	void deleteOrgs() {
		String a = admin();
		ok(a, O, "add", "orgid", "t8m5", "caption", "T8 Five", "parentId", "t8m2");
		assertTrue(fails(user(), O, "remove", "deptid", "t8m5").contains("删除"));
		// t8m still has child orgs and t8m1 still has users, so each remove fails with a message
		// naming the cause.
		assertTrue(fails(a, O, "remove", "deptid", "t8m").contains("子机构"));
		assertTrue(fails(a, O, "remove", "deptid", "t8m1").contains("用户"));
		assertEquals("success", ok(a, O, "remove", "deptid", "t8m5"));
		// A removed org queries as an empty body.
		assertEquals("", ok(a, O, "query", "deptid", "t8m5"));
	}

	@Test
	void lockAndUnlockOrgs() {
		String a = admin();
		// lock takes comma-separated ids, while remove uses ';'.
		ok(a, O, "lock", "orgs", "t8m1,t8m2");
		// The split gives one more piece than there are locked markers, so 2 means both children
		// are locked.
		assertEquals(2, ok(a, O, "browseOrgs", "parentId", "t8m").split("name=\"locked\" value=\"true\"").length - 1);
		// A locked org cannot be removed.
		assertTrue(fails(a, O, "remove", "deptid", "t8m2").contains("锁定"));
		ok(a, O, "unlock", "orgs", "t8m1,t8m2");
		assertFalse(ok(a, O, "browseOrgs", "parentId", "t8m").contains("value=\"true\""));
	}

	@Test
	void exportOrgs() throws Exception {
		// org.txt rows hold org id, caption and parent id, tab-separated.
		Map<String, String> f = unzip(call(admin(), byte[].class, O, "doexport", "deptid", "t8m").getBody());
		assertTrue(f.get("org.txt").contains("t8m1\tT8 One\tt8m"), f.toString());
	}

	@Test
	void importTheExportedOrgs() {
		String a = admin();
		ok(a, O, "add", "orgid", "t8m6", "caption", "T8 Six", "parentId", "t8m2");
		byte[] zip = call(a, byte[].class, O, "doexport").getBody();
		ok(a, O, "remove", "deptid", "t8m6");
		// Importing the full export brings back t8m6, which was removed after the export.
		assertEquals("{\"msg\":\"导入成功\"}", ok(a, O + "?action=doimport", "file", file("orgs.zip", zip)));
		assertTrue(ok(a, O, "query", "deptid", "t8m6").contains("T8 Six"));
		// The same bytes under an .exe name are refused.
		assertTrue(ok(a, O + "?action=doimport", "file", file("orgs.exe", zip)).contains("不允许上传"));
		ok(a, O, "remove", "deptid", "t8m6");
	}
}
