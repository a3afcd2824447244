/*
 * Checks the built-in administrator accounts kept in serveruser.xml under the work dir. Before
 * each test the file's bytes are saved, and afterwards they are written back and the accounts
 * reloaded, so tests may delete or change the file. Deleting the file and calling init stands in
 * for a first start. The tests then log in, change the password and check the weak-password
 * warning.
 */
package com.mellavex.eacl.userorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.user.admin.AdminsManager;
import com.mellavex.ecore.server.WorkDir;

/** The built-in administrator accounts kept in serveruser.xml. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AdminsManagerTest {
	@Autowired
	private AdminsManager admins;
	@Autowired
	private WorkDir workDir;
	private Path file;
	private byte[] saved;

	@BeforeEach
	void keep() throws Exception {
		// The file's location relative to the work dir.
		file = Paths.get(workDir.getWorkDir(), "vfs/root/products/eacl/serveruser.xml");
		saved = Files.readAllBytes(file);
	}

	@AfterEach
	void restore() throws Exception {
		// Writing the saved bytes back and reloading makes both the file and the manager's
		// in-memory accounts what they were before the test.
		Files.write(file, saved);
		admins.reloadAdmin();
	}

	@Test
	void aFirstStartWritesTheBuiltInAdmin() throws Exception {
		Files.delete(file);
		// Once the file is gone, a reload leaves no admin, so the following init starts from
		// nothing.
		admins.reloadAdmin();
		assertNull(admins.getAdminOne());
		admins.init();
		assertTrue(new String(Files.readAllBytes(file), "UTF-8").contains("id=\"admin\""));
		assertNotNull(admins.adminLogin("admin", "admin", true));
		// checkAdminPassword returns a non-null report while the password is still admin.
		assertNotNull(admins.checkAdminPassword(), "admin/admin is reported as weak");
	}

	@Test
	void anAdminLogsInAndChangesItsPassword() throws Exception {
		Files.delete(file);
		admins.reloadAdmin();
		admins.init();
		assertNull(admins.adminLogin("admin", "wrong", true));
		// A change with the wrong old password returns false and leaves the password as it was.
		assertFalse(admins.changePwd("admin", "wrong", "T5#pass-word"));
		assertTrue(admins.changePwd("admin", "admin", "T5#pass-word"));
		// The reload reads the account back from the file, showing that the change was written
		// there and not only in memory.
		admins.reloadAdmin();
		assertNull(admins.adminLogin("admin", "admin", true));
		assertEquals("admin", admins.adminLogin("admin", "T5#pass-word", true).getId());
		// With the strong password set, no weak-password report is returned.
		assertNull(admins.checkAdminPassword());
	}
}
