/*
 * Runs the org-settings endpoints at /eacl/orgset against a server on a random port, checking each
 * read and save action, and checks that saved settings change what /eacl/orgmgr, /eacl/orgtree and
 * /eacl/code return. With one instance for the whole class (PER_CLASS), the non-static setUp can
 * write the code-group file t8grp and create orgs t8s, t8s1, t8s2 and user t8su once. tearDown
 * removes them in reverse order. Each test that saves a setting first reads the prior value and
 * writes it back in a finally block, so other tests see the original configuration.
 */
package com.mellavex.eacl.web.userorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.ecore.server.WorkDir;

/** Org/user settings from /eacl/orgset, the org tree and the code-group tree. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OrgSetWebTest extends WebSupport {
	/**
	 * S is the endpoint under test; O is the org manager, used to see the effect of saved
	 * settings.
	 */
	static final String S = "/eacl/orgset", O = "/eacl/orgmgr";
	@Autowired
	WorkDir workDir;
	/**
	 * Code-group file holding X1=Alpha and X2=Beta; the virtual-node and code-tree tests read
	 * these codes back, and tearDown deletes the file.
	 */
	File codes;

	@BeforeAll
	void setUp() throws IOException {
		codes = new File(workDir.getWorkDir(), "dim/t8grp.properties");
		// mkdirs stops the write from failing when dim does not exist yet. Its result is ignored
		// because it returns false when the folder already exists.
		codes.getParentFile().mkdirs();
		Files.writeString(codes.toPath(), "X1=Alpha\nX2=Beta\n");
		String a = admin();
		// parentId -- is the root marker (getRootUpId answers -- in UserOrgMgrWebTest), so t8s is
		// a top-level org.
		ok(a, O, "add", "orgid", "t8s", "caption", "T8 Set", "parentId", "--");
		// The governors X1 and X2 match the t8grp codes. saveVirtualNodes groups t8s's children by
		// governor, so t8s1 falls under X1 and t8s2 under X2.
		ok(a, O, "add", "orgid", "t8s1", "caption", "T8 S1", "parentId", "t8s", "governor", "X1");
		ok(a, O, "add", "orgid", "t8s2", "caption", "T8 S2", "parentId", "t8s", "governor", "X2");
		// The password equals the user id, which user() relies on; savedPasswordPolicyIsEnforced
		// changes it and then sets it back to t8su.
		ok(a, "/eacl/usermgr", "add", "userid", "t8su", "caption", "T8 Set User", "orgid", "t8s1");
	}

	@AfterAll
	void tearDown() {
		String a = admin();
		ok(a, "/eacl/usermgr", "remove", "userids", "t8su", "orgid", "t8s1");
		// Children are removed before the parent, in one call with ids joined by ';'. deleteOrgs
		// shows that removing an org that still has child orgs or users fails.
		ok(a, O, "remove", "deptid", "t8s1;t8s2");
		ok(a, O, "remove", "deptid", "t8s");
		codes.delete();
	}

	/**
	 * The tests expect every save action made with this login to be refused for lack of full
	 * control.
	 */
	String user() {
		return login("t8su", "t8su");
	}

	@Test
	void settingsPages() {
		// Without an action, the page lists one tab per settings area, each an <li> with that id.
		String a = admin(), page = ok(a, S);
		for (String id : new String[] { "userpwdset", "basicset", "auditmgr", "virnodemgr", "extfieldmgr" })
			assertTrue(page.contains("<li id=\"" + id + "\">"), page);
		assertTrue(ok(a, S, "extfieldmgr", "type", "user").contains("id=\"type\">user<"));
		// A type containing a space is refused rather than echoed into the page.
		assertTrue(fails(a, S, "extfieldmgr", "type", "a b").contains("illegal"));
	}

	@Test
	void readDisplaySettings() {
		JSONObject set = new JSONObject(ok(admin(), S, "getorgSet", "needlog", "true"));
		assertEquals("orgid,caption", set.getJSONObject("nodeSet").getString("defSearch"));
		// isSC and isthirddb are or-ed, so either one being true fails the test.
		assertFalse(set.getJSONObject("SCSet").getBoolean("isSC") || set.getBoolean("isthirddb"));
	}

	@Test
	void saveDisplayAndSortSettings() {
		String a = admin();
		// The whole settings object is kept so the finally block can save it back.
		JSONObject old = new JSONObject(ok(a, S, "getorgSet"));
		// Sorting by caption DESC is what puts T8 S2 before T8 S1 in the browse below.
		String sort = "[{\"field\":\"caption\",\"method\":\"DESC\"}]";
		assertTrue(fails(user(), S, "saveorgset", "showText", "x", "sortSet", sort).contains("完全控制"));
		try {
			// showText is an expression over ORG; ORG.caption+"!" makes each node show its caption
			// with ! appended.
			ok(a, S, "saveorgset", "showText", "ORG.caption+\"!\"", "nodeIcon", "", "fontColor", "", "userIcon", "", "roleIcon", "", "sortSet", sort);
			String xml = ok(a, O, "browseOrgs", "parentId", "t8s");
			// indexOf > 0 proves the text is present, and the second comparison proves the DESC
			// order.
			assertTrue(xml.indexOf("T8 S2!") > 0 && xml.indexOf("T8 S2!") < xml.indexOf("T8 S1!"), xml);
			// An empty sortSet is refused; the read below shows the earlier save survived the
			// refusal.
			assertTrue(fails(a, S, "saveorgset", "showText", "x", "sortSet", "").contains("排序依据不能为空"));
			JSONObject now = new JSONObject(ok(a, S, "getorgSet"));
			assertEquals("caption", now.getJSONArray("sortSet").getJSONObject(0).getString("field"));
			assertEquals("ORG.caption+\"!\"", now.getJSONObject("nodeSet").getString("showText"));
		} finally {
			saveOrgSet(a, old);
		}
	}

	@Test
	void readVirtualNodes() {
		String a = admin();
		JSONArray nodes = new JSONArray(ok(a, S, "getvirtual", "needlog", "true"));
		// The two answers are compared as serialized text, so getvirtual must return exactly the
		// VirtualSet array from getorgSet.
		assertEquals(new JSONObject(ok(a, S, "getorgSet")).getJSONArray("VirtualSet").toString(), nodes.toString());
	}

	@Test
	void saveVirtualNodes() {
		// categoryExp matches t8s, under which the test then finds one virtual node per t8grp
		// code, split by each child's governor field.
		String a = admin(), node = "{\"categoryExp\":\"ORG.orgid=\\\"t8s\\\"\",\"categoryField\":\"governor\",\"codegroup\":\"t8grp\",\"codes\":\"X1,X2\",\"enabled\":\"true\"}";
		assertTrue(fails(user(), S, "savevirtual", "oper", "add", "data", node).contains("完全控制"));
		// A formula cut off after = is refused before any node is saved.
		assertTrue(fails(a, S, "savevirtual", "oper", "add", "data", "{\"categoryExp\":\"ORG.orgid=\"}").contains("公式不正确"));
		// The returned guid identifies the node for the later update and delete.
		String guid = new JSONObject(ok(a, S, "savevirtual", "oper", "add", "data", node)).getString("guid");
		try {
			String xml = ok(a, O, "browseOrgs", "parentId", "t8s");
			// Virtual-node captions come from the code file: X1 shows as Alpha and X2 as Beta.
			assertTrue(xml.contains("value=\"X1\"/><field name=\"caption\" value=\"Alpha\"") && xml.contains("value=\"Beta\""), xml);
			// virtualid X2 browses inside that virtual node, which holds only t8s2 because its
			// governor is X2.
			xml = ok(a, O, "browseOrgs", "parentId", "t8s", "isvirtual", "true", "virtualid", "X2");
			assertTrue(xml.contains("t8s2") && !xml.contains("t8s1"), xml);
			// update takes the full node plus its guid; cutting codes down to X1 removes the Beta
			// node.
			ok(a, S, "savevirtual", "oper", "update", "data", new JSONObject(node).put("guid", guid).put("codes", "X1").toString());
			assertFalse(ok(a, O, "browseOrgs", "parentId", "t8s").contains("Beta"));
		} finally {
			ok(a, S, "savevirtual", "oper", "delete", "data", guid);
		}
		assertTrue(ok(a, O, "browseOrgs", "parentId", "t8s").contains("value=\"t8s1\""));
	}

	@Test
	void readExtensionFields() {
		String a = admin();
		JSONArray fields = new JSONArray(ok(a, S, "getextfields", "type", "user"));
		boolean pwd = false;
		for (int i = 0; i < fields.length(); i++)
			pwd |= fields.getJSONObject(i).getString("name").equals("password") && fields.getJSONObject(i).has("_pwdlength");
		assertTrue(pwd, fields.toString());
		assertTrue(fails(a, S, "getextfields", "type", "role").contains("参数类型不正确"));
	}

	@Test
	void newExtensionFieldBecomesAColumn() {
		// The field name t8f is expected to appear as column T8F of table EACL_ORG, in upper case.
		String a = admin(), field = "{\"name\":\"t8f\",\"caption\":\"T8 Field\",\"type\":\"I\",\"nullable\":\"true\"}";
		assertTrue(fails(user(), S, "saveextfileds", "type", "org", "oper", "add", "data", field).contains("完全控制"));
		assertTrue(fails(a, S, "saveextfileds", "type", "org", "oper", "add", "data", "{\"name\":\"\",\"type\":\"C\"}").contains("字段名不能为空"));
		// CAPTION collides with the existing caption field and is refused as a duplicate.
		assertTrue(fails(a, S, "saveextfileds", "type", "org", "oper", "add", "data", "{\"name\":\"CAPTION\",\"type\":\"C\"}").contains("不能重复"));
		ok(a, S, "saveextfileds", "type", "org", "oper", "add", "data", field);
		try {
			assertTrue(ok(a, "/eacl/orgcfg", "gettablefields", "dsname", "", "tablename", "EACL_ORG").contains("\"T8F\""));
			// The new column can be set like any other org field; query then shows showval 42.
			ok(a, O, "edit", "orgid", "t8s1", "caption", "T8 S1", "parentId", "t8s", "governor", "X1", "t8f", "42");
			assertTrue(ok(a, O, "query", "deptid", "t8s1").contains("name=\"t8f\" showval=\"42\""));
		} finally {
			ok(a, S, "saveextfileds", "type", "org", "oper", "delete", "data", "t8f");
		}
		assertFalse(ok(a, S, "getextfields", "type", "org").contains("t8f"));
	}

	@Test
	void readAuditFormulas() {
		String a = admin();
		JSONObject all = new JSONObject(ok(a, S, "getaudit", "needlog", "true"));
		assertTrue(all.has("logic") && all.has("reasonable"));
		// With type logic, the object holds only the logic key; names() lists the keys.
		assertEquals("[\"logic\"]", new JSONObject(ok(a, S, "getaudit", "type", "logic")).names().toString());
		assertTrue(fails(a, S, "getaudit", "type", "other").contains("不合法"));
	}

	@Test
	void auditFormulasCheckAnOrgOnAdd() {
		// This logic formula fails when the caption is T8 Bad.
		String a = admin(), logic = "{\"desc\":\"T8 no bad name\",\"type\":\"logic\",\"exp\":\"ORG.caption<>\\\"T8 Bad\\\"\",\"enable\":\"true\"}";
		assertTrue(fails(user(), S, "saveaudit", "oper", "add", "data", logic).contains("完全控制"));
		assertTrue(fails(a, S, "saveaudit", "oper", "add", "data", "").contains("不能为空"));
		String g1 = new JSONObject(ok(a, S, "saveaudit", "oper", "add", "data", logic)).getString("guid");
		// This reasonable formula fails when governor is empty.
		String g2 = new JSONObject(ok(a, S, "saveaudit", "oper", "add", "data",
				"{\"desc\":\"T8 governor\",\"type\":\"reasonable\",\"exp\":\"ORG.governor<>\\\"\\\"\",\"enable\":\"true\"}")).getString("guid");
		try {
			// A logic failure blocks the add, and the message names the formula's desc. governor G
			// keeps the reasonable check from failing as well.
			assertTrue(fails(a, O, "add", "orgid", "t8s9", "caption", "T8 Bad", "parentId", "t8s", "governor", "G").contains("T8 no bad name"));
			// A reasonable failure comes back as a normal answer naming the formula, and the query
			// below shows the org was not created.
			assertTrue(ok(a, O, "add", "orgid", "t8s9", "caption", "T8 Nine", "parentId", "t8s").contains("T8 governor"));
			assertEquals("", ok(a, O, "query", "deptid", "t8s9"));
			// auditreson true accepts the reasonable warning, so the same add now succeeds.
			assertEquals("success", ok(a, O, "add", "orgid", "t8s9", "caption", "T8 Nine", "parentId", "t8s", "auditreson", "true"));
			ok(a, O, "remove", "deptid", "t8s9");
		} finally {
			// Both guids are deleted in one call, joined by a comma.
			ok(a, S, "saveaudit", "oper", "delete", "data", g1 + "," + g2);
		}
		assertFalse(ok(a, S, "getaudit").contains("T8 "));
	}

	@Test
	void listCodeGroups() {
		// Code groups come back one per line; t8grp is listed because setUp wrote its file.
		assertTrue(ok(admin(), S, "getcodegroups").lines().anyMatch("t8grp"::equals));
	}

	@Test
	void readPasswordPolicy() {
		JSONObject p = new JSONObject(ok(admin(), S, "getpwdsecu", "needlog", "true"));
		assertEquals(3, p.getJSONArray("pwdsecs").length());
		assertTrue(p.getJSONObject("currentsec").has("pwdlength"));
	}

	@Test
	void savedPasswordPolicyIsEnforced() {
		String a = admin(), check = "/eacl/commonjs/checkoldpwd";
		// all keeps the stored levels and old keeps the current policy, both for the finally
		// block.
		JSONObject all = new JSONObject(ok(a, S, "getpwdsecu")), old = all.getJSONObject("currentsec");
		// old is copied through its JSON text so that the put calls leave it unchanged.
		JSONObject policy = new JSONObject(old.toString()).put("pwdstrength", 2).put("pwdlength", 8).put("firstloginpwdmodify", false).put("pwdexpired", 0);
		assertTrue(fails(user(), S, "savepwdsecu", "data", policy.toString()).contains("完全控制"));
		assertTrue(fails(a, S, "savepwdsecu", "data", "").contains("不能为空"));
		try {
			// With pwdchangemodify true, a password the admin sets through usermgr edit makes
			// checkoldpwd report isForce for that user.
			ok(a, S, "savepwdsecu", "data", policy.put("pwdchangemodify", true).toString());
			assertEquals(8, new JSONObject(ok(a, S, "getpwdsecu")).getJSONObject("currentsec").getInt("pwdlength"));
			ok(a, "/eacl/usermgr", "edit", "userid", "t8su", "caption", "T8 Set User", "orgid", "t8s1", "editpwd", "true", "password", "Pw_t8su_9");
			assertTrue(new JSONObject(ok(login("t8su", "Pw_t8su_9"), check)).getJSONObject("data").getBoolean("isForce"));
			ok(a, S, "savepwdsecu", "data", policy.put("pwdchangemodify", false).toString());
			assertFalse(new JSONObject(ok(login("t8su", "Pw_t8su_9"), check)).has("data"));
		} finally { // the save also changed the stored level of strength 2
			// The stored level is saved first and the current policy last, so the final save
			// leaves old as the current one.
			ok(a, S, "savepwdsecu", "data", all.getJSONArray("pwdsecs").getJSONObject(1).toString());
			ok(a, S, "savepwdsecu", "data", old.toString());
			ok(a, "/eacl/usermgr", "edit", "userid", "t8su", "caption", "T8 Set User", "orgid", "t8s1", "editpwd", "true", "password", "t8su");
		}
	}

	@Test
	void orgTree() {
		String a = admin();
		// Tree ids are EACL$1$ followed by the org id; passing id EACL$1$t8s returns its children.
		JSONArray kids = new JSONArray(ok(a, "/eacl/orgtree", "startuid", "EACL$1$", "id", "EACL$1$t8s"));
		assertTrue(kids.toString().contains("\"id\":\"EACL$1$t8s1\"") && kids.toString().contains("\"caption\":\"T8 S2\""), kids.toString());
		// search returns the path of ids from the start node down to the match.
		assertEquals("[\"EACL$1$\",\"EACL$1$t8s\",\"EACL$1$t8s2\"]",
				new JSONArray(ok(a, "/eacl/orgtree", "search", "startuid", "EACL$1$", "text", "T8 S2")).getJSONObject(0).getJSONArray("path").toString());
		assertFalse(ok(user(), "/eacl/orgtree", "startuid", "EACL$1$").contains("t8s"));
	}

	@Test
	void codeGroupTree() {
		String a = admin();
		JSONArray items = new JSONArray(ok(a, "/eacl/code", "startuid", "DIM$1$", "id", "DIM$1$t8grp"));
		assertEquals("X1", items.getJSONObject(0).getString("code"));
		assertEquals("Beta", items.getJSONObject(1).getString("caption"));
		// Searching under the group finds only X2, whose id is the group id, then $, then the
		// code.
		JSONArray found = new JSONArray(ok(a, "/eacl/code", "search", "startuid", "DIM$1$t8grp", "text", "X2"));
		assertEquals(1, found.length());
		assertEquals("DIM$1$t8grp$X2", found.getJSONObject(0).getString("id"));
	}
}
