/*
 * Drives the permission endpoints over HTTP as the admin and as two ordinary users, then reads the
 * results back through the checker at /eacl/pmcheck. setUp creates two users, each in its own org,
 * and one role t9p_r owned by admin. Grants are built as JSON by pm and stored through savepms,
 * which replaces the whole grant list of one grantee. tearDown stores empty lists for the grantees
 * the tests touch, removes the role and the accounts, and clears the permission cache so later
 * tests get no stale answers.
 */
package com.mellavex.eacl.web.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebClient;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** The permission pages and their actions, with the checker through /eacl/pmcheck. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PermissionWebTest {
	/**
	 * Endpoint prefixes; each test appends the action name and its query parameters.
	 */
	private static final String PM = "/eacl/permission?action=", AP = "/eacl/authpm?action=";
	@LocalServerPort
	private int port;
	@Autowired
	private UserOrgServiceFactory uo;
	@Autowired
	private RoleService roles;
	@Autowired
	private PmService pms;
	/**
	 * Clients logged in with the given user and password; admin is the only one expected to pass
	 * the admin-only actions.
	 */
	private WebClient admin, u1, u2;

	@BeforeEach
	void setUp() {
		Accounts.addOrg(uo, "t9p_o1", "t9p_u1");
		Accounts.addOrg(uo, "t9p_o2", "t9p_u2");
		Role r = new Role();
		r.setId("t9p_r");
		r.setName("t9p role");
		r.setOwnerid("admin");
		roles.add(r);
		admin = new WebClient(port, "admin", "admin");
		u1 = new WebClient(port, "t9p_u1", "t9p_u1");
		u2 = new WebClient(port, "t9p_u2", "t9p_u2");
	}

	@AfterEach
	void tearDown() {
		// Grants are emptied through the endpoint before the role and accounts go; each pair is
		// authtype then authid, with 0 for the two users and 2 for the org t9p_o2.
		for (String[] h : new String[][] { { "0", "t9p_u1" }, { "0", "t9p_u2" }, { "2", "t9p_o2" } })
			admin.ok(PM + "savepms&authtype=" + h[0] + "&authid=" + h[1], "content", "[]");
		roles.remove("t9p_r");
		pms.removeCache();
		Accounts.remove(uo, "t9p_o1", "t9p_u1");
		Accounts.remove(uo, "t9p_o2", "t9p_u2");
	}

	/**
	 * Replaces every grant of one grantee with the given JSON objects; called with no grants, the
	 * content is "[]", which empties the list.
	 */
	private void save(int type, String id, String... grants) {
		admin.ok(PM + "savepms&authtype=" + type + "&authid=" + id, "content", "[" + String.join(",", grants) + "]");
	}

	/** One grant as the permission JSON the pages send. */
	static String pm(int authType, String authid, String rid, String oper) {
		// resourceType follows the rid prefix: "EACL$4$t9p_r" gives 4, an "EACL$9$" rid gives 9,
		// and anything else, such as "EACL$16$rolemgr", gives 16; operarea is 2 only for the owner
		// operation.
		int type = rid.startsWith("EACL$4$") ? 4 : rid.startsWith("EACL$9$") ? 9 : 16;
		return "{\"authType\":" + authType + ",\"authid\":\"" + authid + "\",\"resourceid\":\"" + rid + "\",\"operation\":\"" + oper
				+ "\",\"operarea\":" + ("owner".equals(oper) ? 2 : 0) + ",\"resourceType\":" + type + ",\"moduleType\":\"EACL\",\"ownerUserid\":\"admin\"}";
	}

	/**
	 * The answer holds one true or false per operation, in the same order, joined by commas;
	 * "view,createrole" with only view granted answers "true,false".
	 */
	private static String check(WebClient w, String rid, String opers) {
		return w.ok("/eacl/pmcheck?action=check&rid=" + rid + "&oper=" + opers);
	}

	@Test
	void catalogue() {
		// The user's and the admin's catalogues must have the same resource-type keys, so the
		// catalogue does not depend on who asks.
		JSONObject cat = new JSONObject(u1.ok(PM + "getrsconfig"));
		assertTrue(cat.getJSONObject("EACL$16$").toString().contains("\"createrole\""));
		assertTrue(cat.getJSONObject("EACL$4$").toString().contains("\"owner\""));
		assertEquals(cat.keySet(), new JSONObject(admin.ok(PM + "getrsconfig")).keySet());
	}

	@Test
	void readGranteePermissions() {
		save(0, "t9p_u1", pm(0, "t9p_u1", "EACL$16$rolemgr", "view"), pm(0, "t9p_u1", "EACL$16$userorg", "edit"));
		JSONArray own = new JSONArray(u1.ok(PM + "getpms&authtype=0&authid=t9p_u1"));
		assertEquals(2, own.length());
		// The second entry's parentids path starts from the EACL$16$ root.
		assertTrue(own.getJSONObject(1).getString("parentids").startsWith("EACL$16$/EACL$16$"));
		assertEquals(2, new JSONArray(admin.ok(PM + "getpms&authtype=0&authid=t9p_u1&accOtherUser=true")).length());
		// A user reading another grantee's list gets a 500, with or without accOtherUser, and so
		// does a read with an empty authid.
		assertEquals(500, u2.call(PM + "getpms&authtype=0&authid=t9p_u1").statusCode());
		assertEquals(500, u2.call(PM + "getpms&authtype=0&authid=t9p_u1&accOtherUser=true").statusCode());
		assertEquals(500, u2.call(PM + "getpms&authtype=0&authid=").statusCode());
	}

	@Test
	void saveThenTheCheckerAnswers() {
		// Nothing is granted yet, so both answers are false.
		assertEquals("false,false", check(u1, "EACL$16$rolemgr", "view,createrole"));
		save(0, "t9p_u1", pm(0, "t9p_u1", "EACL$16$rolemgr", "view"), pm(0, "t9p_u1", "EACL$16$rolemgr", "createrole"));
		assertEquals("true,true", check(u1, "EACL$16$rolemgr", "view,createrole"));
		// This save replaces the earlier list: createrole now names the grantee "other", so u1
		// keeps only view and the answer turns to true,false.
		save(0, "t9p_u1", pm(0, "t9p_u1", "EACL$16$rolemgr", "view"), pm(0, "other", "EACL$16$rolemgr", "createrole"));
		assertEquals("true,false", check(u1, "EACL$16$rolemgr", "view,createrole"));
		// An empty content string is rejected with a 500 and leaves the stored grants as they
		// were, as the next check shows.
		assertEquals(500, admin.call(PM + "savepms&authtype=0&authid=t9p_u1", "content", "").statusCode());
		assertEquals("true,false", check(u1, "EACL$16$rolemgr", "view,createrole"));
	}

	@Test
	void bulkSaveIsForTheAdminOnly() {
		// The second grant gets a pmProperty array, inserted before the closing brace of its JSON.
		String content = "[" + pm(0, "t9p_u1", "EACL$16$userorg", "view") + ","
				+ pm(0, "t9p_u2", "EACL$16$userorg", "view").replace("}", ",\"pmProperty\":[\"p1\",\"p2\"]}") + "]";
		// A non-admin bulk save fails and stores nothing, so u2 still lacks view.
		assertEquals(500, u1.call(PM + "batchsavepms", "content", content).statusCode());
		assertEquals("false", check(u2, "EACL$16$userorg", "view"));
		admin.ok(PM + "batchsavepms", "content", content);
		assertEquals("true", check(u1, "EACL$16$userorg", "view"));
		assertEquals("true", check(u2, "EACL$16$userorg", "view"));
		// The service is read directly; after the bulk save u2's grant set is expected to hold two
		// entries.
		assertEquals(2, pms.getPmSet(com.mellavex.eacl.permission.PmHost.createPmHost("t9p_u2", 0)).size());
		assertEquals(500, admin.call(PM + "batchsavepms", "content", "").statusCode());
	}

	@Test
	void whatICanGrant() {
		save(0, "t9p_u1", pm(0, "t9p_u1", "EACL$16$rolemgr", "view"), pm(0, "t9p_u1", "EACL$16$rolemgr", "auth"));
		// u1 holds view and auth on rolemgr, and the grantable operations come back as exactly
		// those two, in that order.
		assertEquals("[\"view\",\"auth\"]", opers(u1.ok(PM + "checkcanauth&rid=EACL$16$rolemgr")));
		assertEquals("[]", opers(u2.ok(PM + "checkcanauth&rid=EACL$16$rolemgr")));
		// The admin gets all eight operations of rolemgr, u2 gets none, and an empty rid gives
		// "[]".
		assertEquals(8, new JSONArray(admin.ok(PM + "checkcanauth&rid=EACL$16$rolemgr")).length());
		assertEquals("[]", u1.ok(PM + "checkcanauth&rid="));
	}

	/**
	 * Collects the operId of each returned object, keeping the order, into a JSON array string for
	 * exact comparison.
	 */
	private static String opers(String json) {
		JSONArray ids = new JSONArray();
		for (Object o : new JSONArray(json))
			ids.put(((JSONObject) o).getString("operId"));
		return ids.toString();
	}

	@Test
	void resourceLookups() {
		// A role's parent is the role root EACL$4$--; an empty rid answers an empty body rather
		// than an array.
		assertEquals("[\"EACL$4$--\"]", u1.ok(PM + "getparentrids&rid=EACL$4$t9p_r"));
		assertEquals("", u1.ok(PM + "getparentrids&rid="));
		// Captions come back in the order of the rids, with an empty string for the role that does
		// not exist.
		assertEquals("[\"t9p role\",\"rolemgr\",\"\"]", u1.ok(PM + "getrescaption&rid=EACL$4$t9p_r,EACL$16$rolemgr,EACL$4$t9p_none"));
		JSONArray res = new JSONArray(admin.ok(PM + "getresbyrid&rids=EACL$4$t9p_r,EACL$16$token"));
		assertEquals("{\"parent\":[\"EACL$4$--\"],\"module\":\"EACL\",\"caption\":\"t9p role\",\"rid\":\"EACL$4$t9p_r\",\"type\":4}",
				res.getJSONObject(0).toString());
		assertEquals(16, res.getJSONObject(1).getInt("type"));
	}

	@Test
	void operationsOfOneResource() {
		// A role resource offers five operations and rolemgr eight; a missing rid or a missing
		// action answers 500.
		assertEquals("[\"owner\",\"view\",\"edit\",\"manage\",\"auth\"]", opers(admin.ok(AP + "getOper&rid=EACL$4$t9p_r")));
		assertEquals(8, new JSONArray(u1.ok(AP + "getOper&rid=EACL$16$rolemgr")).length());
		assertEquals(500, admin.call(AP + "getOper&rid=").statusCode());
		assertEquals(500, admin.call("/eacl/authpm").statusCode());
	}

	@Test
	void assignUsersAndOrgsToARole() {
		// The permissions are given to the role itself (authType 1); users and orgs then gain them
		// only by owning the role.
		save(1, "t9p_r", pm(1, "t9p_r", "EACL$16$token", "view"), pm(1, "t9p_r", "EACL$16$freeaccess", "view"));
		assertEquals("false,false", check(u2, "EACL$16$token,EACL$16$freeaccess", "view,view"));
		// Owner grants on the role resource go to u1 directly and to org t9p_o2, so u2 gains the
		// role through its org.
		String add = "[" + pm(0, "t9p_u1", "EACL$4$t9p_r", "owner") + "," + pm(2, "t9p_o2", "EACL$4$t9p_r", "owner") + "]";
		admin.ok(AP + "savePmByRes&rid=EACL$4$t9p_r", "pms", add, "delPms", "");
		assertEquals("true,true", check(u2, "EACL$16$token,EACL$16$freeaccess", "view,view"));
		assertEquals("true", check(u1, "EACL$16$token", "view"));
		// getPmByRes answers an object keyed by a JSON description of each grantee, whose value is
		// that grantee's grant list.
		JSONObject users = new JSONObject(admin.ok(AP + "getPmByRes&rid=EACL$4$t9p_r&authType=0"));
		assertEquals(1, users.length());
		assertTrue(users.keys().next().contains("\"authname\":\"t9p_u1\""));
		JSONObject orgs = new JSONObject(admin.ok(AP + "getPmByRes&rid=EACL$4$t9p_r&authType=2"));
		JSONArray grant = orgs.getJSONArray(orgs.keys().next());
		assertEquals("owner", grant.getJSONObject(0).getString("operation"));
		// Sending the org's returned grant back as delPms removes it, after which u2 loses the
		// role's permissions and the org list is empty.
		admin.ok(AP + "savePmByRes&rid=EACL$4$t9p_r", "delPms", "[" + grant.getJSONObject(0) + "]");
		assertEquals("false", check(u2, "EACL$16$token", "view"));
		assertEquals("{}", admin.ok(AP + "getPmByRes&rid=EACL$4$t9p_r&authType=2"));
		// A grant to the ADMIN role is refused, as is a lookup with an empty rid.
		assertEquals(500, admin.call(AP + "savePmByRes&rid=EACL$4$t9p_r", "pms", "[" + pm(1, "ADMIN", "EACL$4$t9p_r", "owner") + "]").statusCode());
		assertEquals(500, admin.call(AP + "getPmByRes&rid=&authType=0").statusCode());
	}

	@Test
	void savePmByResListsCancelOutAndForbiddenRolesGrantNothing() {
		save(1, "t9p_r", pm(1, "t9p_r", "EACL$16$token", "view"));
		String one = "[" + pm(0, "t9p_u1", "EACL$4$t9p_r", "owner") + "]";
		// The same grant in both pms and delPms leaves nothing stored.
		admin.ok(AP + "savePmByRes&rid=EACL$4$t9p_r", "pms", one, "delPms", one);
		assertEquals("{}", admin.ok(AP + "getPmByRes&rid=EACL$4$t9p_r&authType=0"));
		admin.ok(AP + "savePmByRes&rid=EACL$4$t9p_r", "pms", one);
		assertEquals("true", check(u1, "EACL$16$token", "view"));
		// Marking the role forbidden through rolemgr and then clearing the cache makes the role
		// grant nothing to its holder.
		admin.ok("/eacl/rolemgr?action=saverole&oper=edit", "data", "{\"id\":\"t9p_r\",\"name\":\"t9p role\",\"ownerid\":\"admin\",\"forbidden\":true}");
		pms.removeCache();
		assertEquals("false", check(u1, "EACL$16$token", "view"));
	}

	@Test
	void myPermissionsPage() {
		String page = u1.ok("/eacl/userset/mypermission");
		// The page embeds the caller's admin flag and id; the page text is passed as the failure
		// message.
		assertTrue(page.contains("isAdmin: false") && page.contains("id: t9p_u1"), page);
		assertTrue(admin.ok("/eacl/userset/mypermission").contains("isAdmin: true"));
	}

	/**
	 * Joins the id of each tree node with a trailing comma; an empty array gives "".
	 */
	private static String treeIds(String json) {
		StringBuilder sb = new StringBuilder();
		for (Object o : new JSONArray(json))
			sb.append(((JSONObject) o).getString("id")).append(',');
		return sb.toString();
	}

	@Test
	void resourceTree() {
		save(0, "t9p_u1", pm(0, "t9p_u1", "EACL$16$rolemgr", "view"), pm(0, "t9p_u1", "EACL$16$token", "view"));
		JSONArray all = new JSONArray(admin.ok("/eacl/listtree?id=EACL$16$"));
		assertTrue(all.length() >= 8);
		assertTrue(all.toString().contains("\"link\":\"/eacl/rolemgr\""));
		String mine = treeIds(u1.ok("/eacl/listtree?id=EACL$16$"));
		// Length 30 is "EACL$16$rolemgr," (16 characters) plus "EACL$16$token," (14), so u1 sees
		// exactly its two granted nodes.
		assertTrue(mine.length() == 30 && mine.contains("EACL$16$rolemgr,") && mine.contains("EACL$16$token,"), mine);
		assertEquals("", treeIds(u2.ok("/eacl/listtree?id=EACL$16$")));
		// A wildcard search from the role root returns the path from the root to the matching
		// role.
		assertTrue(admin.ok("/eacl/listtree?action=search&startuid=EACL$4$--&text=t9p*").contains("\"path\":[\"EACL$4$--\",\"EACL$4$t9p_r\"]"));
		assertEquals(500, admin.call("/eacl/listtree?id=").statusCode());
	}

	@Test
	void permissionAssignmentTree() {
		save(0, "t9p_u1", pm(0, "t9p_u1", "EACL$16$rolemgr", "view"), pm(0, "t9p_u1", "EACL$4$t9p_r", "view"));
		assertTrue(new JSONArray(admin.ok("/eacl/pmtree?id=EACL$16$")).length() >= 8);
		// The EACL$9$ branch has no nodes, even for the admin.
		assertEquals("[]", admin.ok("/eacl/pmtree?id=EACL$9$"));
		// In each branch u1 sees only the node it was granted, and u2, with no grants, does not
		// see the role at all.
		assertEquals("EACL$16$rolemgr,", treeIds(u1.ok("/eacl/pmtree?id=EACL$16$")));
		assertEquals("EACL$4$t9p_r,", treeIds(u1.ok("/eacl/pmtree?id=EACL$4$--")));
		assertFalse(u2.ok("/eacl/pmtree?id=EACL$4$--").contains("t9p_r"));
		// An empty id answers 500.
		assertEquals(500, u1.call("/eacl/pmtree?id=").statusCode());
	}
}
