/*
 * Checks the backup and restore provider for the EACL$16$userpermission resource: which logins it
 * offers that resource to, a full backup and restore over /ebackup into tables emptied beforehand,
 * and the refusal of a dump holding 21 user rows. addOrgAndUser creates an org, a user, a role and
 * a grant of that role to the user. @AfterEach removes each of them if it still exists, so every
 * test starts without them. Row counts are read directly through JdbcTemplate.
 */
package com.mellavex.eacl.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebClient;
import com.mellavex.eacl.backup.EaclBackupRestoreProvider;
import com.mellavex.eacl.login.EsLogin;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.ecore.backuprestore.ProgressWithLeaf;
import com.mellavex.ecore.backuprestore.restore.RestoreContext;

/** Backup and restore: the provider, run by the backup system's stand-in from an admin's HTTP command. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BackupRestoreTest {
	/**
	 * The single resource id passed to RestoreContext and used to look up the backed-up tables.
	 */
	private static final List<String> RID = Collections.singletonList("EACL$16$userpermission");

	@Autowired
	private EaclBackupRestoreProvider provider;
	@Autowired
	private UserOrgServiceFactory factory;
	@Autowired
	private RoleService roles;
	@Autowired
	private PmService pms;
	@Autowired
	private JdbcTemplate jdbc;
	@TempDir
	Path dir;
	@LocalServerPort
	private int port;

	private void addOrgAndUser() {
		Org o = new Org();
		o.setOrgid("t12b_o");
		o.setCaption("T12 backup org");
		o.setParentId("--");
		o.setEnabled(true);
		factory.getOrgService().add(o);
		User u = new User();
		u.setUserid("t12b_u");
		u.setCaption("T12 backup user");
		u.setOrgid("t12b_o");
		u.setPassword("t12b_u");
		u.setEnabled(true);
		factory.getUserService().add(u);
		Role r = new Role();
		r.setId("t12b_r");
		r.setName("T12 backup role");
		r.setOwnerid("admin");
		roles.add(r);
		pms.savePm(PmHost.createPmHost("t12b_u", AuthType.USER.getType()),
				List.of(new Permission("EACL$4$t12b_r", "view", "t12b_u", AuthType.USER.getType(), "admin")));
	}

	/**
	 * Counts rows of a table whose name comes from the restore metadata or from the entity info.
	 */
	private int count(String table) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
	}

	@AfterEach
	void removeOrgAndUser() {
		if (roles.find("t12b_r") != null)
			roles.remove("t12b_r");
		if (factory.getUserService().query("t12b_u", false) != null)
			factory.getUserService().delete("t12b_o", "t12b_u");
		if (factory.getOrgService().query(new OrgContext(), "t12b_o", false) != null)
			factory.getOrgService().delete(new OrgContext(), "t12b_o");
	}

	@Test
	void offersItsResourcesToAnAdminAndToAUserWithTheManageRightOnly() {
		addOrgAndUser();
		// Admin gets the one resource. The user gets nothing until it holds manage on
		// EACL$16$userpermission; that savePm replaces the user's earlier role grant.
		assertEquals(1, provider.getResources(EsLogin.makeUserLogin("admin")).size());
		assertTrue(provider.getResources(EsLogin.makeUserLogin("t12b_u")).isEmpty());
		pms.savePm(PmHost.createPmHost("t12b_u", AuthType.USER.getType()),
				List.of(new Permission("EACL$16$userpermission", "manage", "t12b_u", AuthType.USER.getType(), "admin")));
		assertEquals(1, provider.getResources(EsLogin.makeUserLogin("t12b_u")).size());
	}

	@Test
	void adminBacksUpAndRestoresIntoAnEmptiedStoreOverHttp() throws Exception {
		addOrgAndUser();
		WebClient admin = new WebClient(port, "admin", "admin");
		// The backup response is JSON naming the folder; it must contain a jdbc file for the user
		// table and the org manager config under vfs.
		Path folder = Path.of(new JSONObject(admin.ok("/ebackup?action=backup")).getString("folder"));
		String userTable = factory.getUserService().getEntityInfo().getTable();
		assertTrue(Files.exists(folder.resolve("jdbc").resolve(userTable)));
		assertTrue(Files.exists(folder.resolve("vfs/root/products/eacl/orgmgr-config.xml")));

		RestoreContext rctx = new RestoreContext(folder.toFile(), RID, new ProgressWithLeaf());
		Map<String, Integer> before = new HashMap<>();
		// Every table the metadata lists for the resource ("*") is counted, then emptied.
		for (String t : rctx.getTableNamesFromMeta(RID.get(0), "*")) {
			before.put(t, count(t));
			jdbc.update("DELETE FROM " + t);
		}
		// Checks that role and permission rows existed, so comparing counts after the restore
		// means something.
		assertTrue(before.get("EACL_ROLE") > 0 && before.get("EACL_PERMISSION") > 0, before.toString());
		assertEquals(0, count(userTable));

		// The restore posts the folder and must report needRestart; each table must then have
		// exactly its former row count.
		JSONObject result = new JSONObject(admin.ok("/ebackup?action=restore", "folder", folder.toString()));
		assertTrue(result.getBoolean("needRestart"), result.toString());
		assertEquals("T12 backup user", factory.getUserService().query("t12b_u", false).getCaption());
		assertNotNull(factory.getOrgService().query(new OrgContext(), "t12b_o", false));
		for (Map.Entry<String, Integer> e : before.entrySet())
			assertEquals(e.getValue(), count(e.getKey()), e.getKey());
	}

	@Test
	void refusesADumpWithMoreUsersThanTheLicenceAllows() throws Exception {
		// Builds a minimal dump under the temp dir: a jdbc file for the user table with 21
		// tab-separated rows.
		Path users = dir.resolve("jdbc").resolve(factory.getUserService().getEntityInfo().getTable());
		Files.createDirectories(users.getParent());
		Files.write(users, IntStream.rangeClosed(1, 21).mapToObj(i -> "t12b_u" + i + "\tUser " + i).collect(Collectors.toList()));
		RestoreContext ctx = new RestoreContext(dir.toFile(), RID, new ProgressWithLeaf());
		// checkRestoreParams must throw, and the message must mention 21.
		RuntimeException e = assertThrows(RuntimeException.class, () -> provider.checkRestoreParams(ctx));
		assertTrue(e.getMessage().contains("21"), e.getMessage());
	}
}
