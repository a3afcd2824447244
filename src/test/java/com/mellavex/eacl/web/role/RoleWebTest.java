/*
 * Exercises the role manager endpoint /eacl/rolemgr as the admin and as one ordinary user who owns
 * no roles at first. Roles are set up directly through RoleService by the role helper, then
 * browsed, edited, moved, deleted, exported and imported over HTTP and checked again through the
 * service. tearDown deletes every role whose id starts with t9r_ or whose name is "t9r newrole",
 * which also catches the role added with a generated id. It then clears the permission cache and
 * removes the user and org.
 */
package com.mellavex.eacl.web.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebClient;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** /eacl/rolemgr as the admin and as an ordinary user. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RoleWebTest {
	private static final String RM = "/eacl/rolemgr?action=";
	@LocalServerPort
	private int port;
	@Autowired
	private UserOrgServiceFactory uo;
	@Autowired
	private RoleService roles;
	@Autowired
	private PmService pms;
	private WebClient admin, user;

	@BeforeEach
	void setUp() {
		Accounts.addOrg(uo, "t9r_o", "t9r_u");
		admin = new WebClient(port, "admin", "admin");
		user = new WebClient(port, "t9r_u", "t9r_u");
	}

	@AfterEach
	void tearDown() {
		for (Role r : roles.findAll())
			if (r.getId().startsWith("t9r_") || "t9r newrole".equals(r.getName()))
				roles.remove(r.getId());
		pms.removeCache();
		Accounts.remove(uo, "t9r_o", "t9r_u");
	}

	/**
	 * Adds a role through the service with the name "name " plus the id, so "t9r_a" gets "name
	 * t9r_a"; the export and import tests look for that name.
	 */
	private void role(String id, String owner) {
		Role r = new Role();
		r.setId(id);
		r.setName("name " + id);
		r.setOwnerid(owner);
		roles.add(r);
	}

	/**
	 * Returns the body whether or not the request succeeded, since refusals are checked by the
	 * message in the body.
	 */
	private String save(WebClient w, String oper, String data) {
		return w.call(RM + "saverole&oper=" + oper, "data", data).body();
	}

	/**
	 * Joins the id of each listed role with a trailing comma, so one role gives "t9r_b," and none
	 * gives "".
	 */
	private static String ids(String browse) {
		StringBuilder sb = new StringBuilder();
		for (Object o : new JSONArray(browse))
			sb.append(((JSONObject) o).getString("id")).append(',');
		return sb.toString();
	}

	@Test
	void rolePage() {
		String page = admin.ok("/eacl/rolemgr");
		// The page embeds the admin flag, the root role id "--" and whether a third-party store is
		// in use.
		assertTrue(page.contains("isAdmin: true") && page.contains("rootupid: --") && page.contains("isthirdds: false"), page);
		assertTrue(user.ok("/eacl/rolemgr").contains("isAdmin: false"));
	}

	@Test
	void browseHidesRolesTheUserCannotUse() {
		role("t9r_a", "admin");
		role("t9r_b", "t9r_u");
		String all = ids(admin.ok(RM + "browseRole&parentrole=--"));
		assertTrue(all.contains("ADMIN,") && all.contains("t9r_a,") && all.contains("t9r_b,"), all);
		// The user sees only the role it owns, with or without showowner, while the admin also
		// sees ADMIN and the admin-owned role.
		assertEquals("t9r_b,", ids(user.ok(RM + "browseRole&parentrole=--")));
		assertEquals("t9r_b,", ids(user.ok(RM + "browseRole&parentrole=--&showowner=true")));
	}

	@Test
	void template() {
		// An empty roleid gives a fresh template owned by the caller; a known id gives that role's
		// data.
		JSONObject fresh = new JSONObject(user.ok(RM + "getdefault&roleid="));
		assertEquals("新角色", fresh.getString("name"));
		assertEquals("t9r_u", fresh.getString("ownerid"));
		assertEquals("管理员", new JSONObject(admin.ok(RM + "getdefault&roleid=ADMIN")).getString("name"));
	}

	@Test
	void addRole() {
		// An empty ownerid is filled with the caller, here admin.
		JSONObject a = new JSONObject(save(admin, "add", "{\"id\":\"t9r_a\",\"name\":\"A\",\"desc\":\"d\",\"ownerid\":\"\",\"matchexp\":\"\"}"));
		assertEquals("admin", a.getString("ownerid"));
		// An empty id gets a generated 32-character id, and the given owner is kept.
		JSONObject noid = new JSONObject(save(admin, "add", "{\"id\":\"\",\"name\":\"t9r newrole\",\"ownerid\":\"t9r_u\"}"));
		assertEquals(32, noid.getString("id").length());
		assertEquals("t9r_u", roles.find(noid.getString("id")).getOwnerid());
		// A new role is placed under the root "--".
		assertTrue(roles.getRoleChildren("--", false).stream().anyMatch(r -> r.getId().equals("t9r_a")));
		// Empty data, an id with a space, and an add by a user without the add right each answer
		// an error message, and the refused role is not stored.
		assertTrue(save(admin, "add", "").contains("角色相关的数据不能为空"));
		assertTrue(save(admin, "add", "{\"id\":\"t9r a\",\"name\":\"x\",\"ownerid\":\"\"}").contains("角色代码输入不合法"));
		assertTrue(save(user, "add", "{\"id\":\"t9r_c\",\"name\":\"x\",\"ownerid\":\"\"}").contains("您没有角色的(添加)权限"));
		assertNull(roles.find("t9r_c"));
	}

	@Test
	void editRole() {
		role("t9r_a", "admin");
		role("t9r_b", "t9r_u");
		// The edit replaces the name, the description and the forbidden flag.
		save(admin, "edit", "{\"id\":\"t9r_a\",\"name\":\"A2\",\"desc\":\"d2\",\"ownerid\":\"admin\",\"forbidden\":true}");
		assertEquals("A2", roles.find("t9r_a").getName());
		assertTrue(roles.find("t9r_a").isForbidden());
		assertEquals("B2", new JSONObject(save(user, "edit", "{\"id\":\"t9r_b\",\"name\":\"B2\",\"ownerid\":\"t9r_u\"}")).getString("name"));
		// The user may edit its own role but not the admin's; the refused edit leaves the owner as
		// it was.
		assertTrue(save(user, "edit", "{\"id\":\"t9r_a\",\"name\":\"x\",\"ownerid\":\"t9r_u\"}").contains("您没有角色t9r_a的(edit)权限"));
		assertEquals("admin", roles.find("t9r_a").getOwnerid());
	}

	@Test
	void deleteRolesAndRelations() {
		role("t9r_a", "admin");
		role("t9r_b", "admin");
		// Gives t9r_a a grant, so the delete can be seen to remove the role's permissions too.
		admin.ok("/eacl/permission?action=savepms&authtype=1&authid=t9r_a", "content", "[" + PermissionWebTest.pm(1, "t9r_a", "EACL$16$rolemgr", "view") + "]");
		// Cutting the built-in ALLUSER from the root is refused with a message.
		assertTrue(save(admin, "delete", "{\"deleterel\":[{\"roleid\":\"ALLUSER\",\"srcroleid\":\"--\"}],\"deteleids\":\"\"}")
				.contains("管理员和所有用户角色不能删除"));
		// deteleids carries comma-separated role ids; a successful delete answers an empty body
		// and removes the roles and their grants.
		assertEquals("", save(admin, "delete", "{\"deleterel\":[],\"deteleids\":\"t9r_a,t9r_b\"}"));
		assertNull(roles.find("t9r_a"));
		assertNull(roles.find("t9r_b"));
		assertTrue(pms.listPms("EACL$16$rolemgr").stream().noneMatch(p -> p.getAuthid().equals("t9r_a")));
		// Deleting an id that no longer exists answers success false.
		assertTrue(save(admin, "delete", "{\"deleterel\":[],\"deteleids\":\"t9r_a\"}").contains("success\":false"));
	}

	@Test
	void moveAndUnlink() {
		role("t9r_a", "admin");
		role("t9r_b", "admin");
		// With deleterels true the role leaves its source "--" and is linked only under t9r_a.
		admin.ok(RM + "moverole&roleid=t9r_b&srcroleid=--&destroleid=t9r_a&deleterels=true");
		assertEquals("t9r_b,", ids(admin.ok(RM + "browseRole&parentrole=t9r_a")));
		assertFalse(ids(admin.ok(RM + "browseRole&parentrole=--")).contains("t9r_b"));
		// The user has no right to move the role, and a destination role that does not exist is
		// refused.
		assertTrue(user.call(RM + "moverole&roleid=t9r_b&srcroleid=t9r_a&destroleid=--").body().contains("权限"));
		assertTrue(admin.call(RM + "moverole&roleid=t9r_b&srcroleid=t9r_a&destroleid=t9r_x").body().contains("不存在"));
		// delterelation removes the link from t9r_a, so t9r_a has no children afterwards.
		admin.ok(RM + "delterelation&roleid=t9r_b&srcroleid=t9r_a");
		assertEquals("", ids(admin.ok(RM + "browseRole&parentrole=t9r_a")));
	}

	@Test
	void locateRole() {
		role("t9r_a", "admin");
		role("t9r_b", "admin");
		// t9r_b is reachable only through t9r_a, so locating it from the root yields the path
		// "t9r_a,t9r_b".
		roles.addRoleRelation(new com.mellavex.eacl.role.RoleRelation("t9r_a", "t9r_b"));
		roles.removeRelation("--", "t9r_b");
		assertEquals("t9r_a,t9r_b", admin.ok(RM + "locaterole&text=t9r_b&start=--"));
		// A wildcard pattern matches on the role name; an empty text gives an empty answer.
		assertEquals("t9r_a", admin.ok(RM + "locaterole&text=name*9r_a"));
		assertEquals("", admin.ok(RM + "locaterole&text="));
	}

	/**
	 * Downloads the export for the given ids and maps each zip entry name to its text decoded as
	 * UTF-8; readAllBytes reads only to the end of the current entry.
	 */
	private Map<String, String> exportZip(String roleids) throws Exception {
		Map<String, String> m = new HashMap<>();
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(admin.bytes(RM + "doexport&roleids=" + roleids).body()))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null;)
				m.put(e.getName(), new String(z.readAllBytes(), "UTF-8"));
		}
		return m;
	}

	@Test
	void exportWithPermissions() throws Exception {
		role("t9r_a", "admin");
		role("t9r_b", "admin");
		roles.addRoleRelation(new com.mellavex.eacl.role.RoleRelation("t9r_a", "t9r_b"));
		admin.ok("/eacl/permission?action=savepms&authtype=1&authid=t9r_a", "content", "[" + PermissionWebTest.pm(1, "t9r_a", "EACL$16$rolemgr", "view") + "]");
		Map<String, String> z = exportZip("t9r_a,t9r_b");
		// The export holds exactly three tab-separated text files: the roles, their parent-child
		// relations and the roles' permissions.
		assertEquals(java.util.Set.of("role.txt", "rolerelation.txt", "permission.txt"), z.keySet());
		assertTrue(z.get("role.txt").contains("t9r_a\tname t9r_a") && z.get("role.txt").contains("t9r_b\t"), z.get("role.txt"));
		assertTrue(z.get("rolerelation.txt").contains("t9r_a\tt9r_b"));
		assertTrue(z.get("permission.txt").contains("t9r_a\t1\tEACL$16$rolemgr"));
		// An empty id list still exports t9r_b.
		assertTrue(exportZip("").get("role.txt").contains("t9r_b\t"));
	}

	@Test
	void importOfThatExport() throws Exception {
		role("t9r_a", "admin");
		role("t9r_b", "admin");
		admin.ok("/eacl/permission?action=savepms&authtype=1&authid=t9r_a", "content", "[" + PermissionWebTest.pm(1, "t9r_a", "EACL$16$rolemgr", "view") + "]");
		// Exports, deletes the roles, then imports the same bytes: both names and t9r_a's grant
		// come back.
		byte[] zip = admin.bytes(RM + "doexport&roleids=t9r_a,t9r_b").body();
		roles.remove("t9r_a");
		roles.remove("t9r_b");
		assertTrue(admin.upload(RM + "doimport", "r.zip", zip).body().startsWith("{\"msg\""));
		assertEquals("name t9r_a", roles.find("t9r_a").getName());
		assertEquals("name t9r_b", roles.find("t9r_b").getName());
		assertTrue(pms.listPms("EACL$16$rolemgr").stream().anyMatch(p -> p.getAuthid().equals("t9r_a")));
		// An upload without a file answers a body with a detail field.
		assertTrue(admin.upload(RM + "doimport", null, null).body().contains("\"detail\""));
		// A built-in role in the file is kept with its holders.
		admin.ok("/eacl/authpm?action=savePmByRes&rid=EACL$4$ALLUSER", "pms", "[" + PermissionWebTest.pm(0, "t9r_u", "EACL$4$ALLUSER", "owner") + "]");
		// The export of t9r_c is rewritten so that every occurrence of t9r_c reads ALLUSER, giving
		// a file that names the built-in role.
		role("t9r_c", "admin");
		ByteArrayOutputStream sys = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(sys)) {
			for (Map.Entry<String, String> e : exportZip("t9r_c").entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue().replace("t9r_c", "ALLUSER").getBytes("UTF-8"));
			}
		}
		assertTrue(admin.upload(RM + "doimport", "r.zip", sys.toByteArray()).body().startsWith("{\"msg\""));
		// After the import, the owner grant given to t9r_u on ALLUSER beforehand is still there.
		assertTrue(pms.listPms("EACL$4$ALLUSER").stream().anyMatch(p -> p.getAuthid().equals("t9r_u")));
	}
}
