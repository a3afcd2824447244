/*
 * Exercises the user service from UserOrgServiceFactory against two throwaway orgs, which are
 * created before each test and deleted after it. Every user made through user() is recorded, so
 * cleanup can remove it from both orgs before the orgs themselves are deleted. The tests cover
 * add, query, modify and paging, and membership in two orgs. They also cover a 20-user licence
 * cap, refusal of duplicates, and the rules for changing a password as the user and as an admin.
 */
package com.mellavex.eacl.userorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.util.exp.Expression;

/** The user service as UserOrgServiceFactory hands it out. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UserServiceTest {
	@Autowired
	private UserOrgServiceFactory factory;
	private OrgService os;
	private UserService us;
	/**
	 * Ids of every user a test tried to add, including adds that failed.
	 */
	private final List<String> users = new ArrayList<>();

	@BeforeEach
	void orgs() {
		os = factory.getOrgService();
		us = factory.getUserService();
		for (String id : new String[] { "t5u_o1", "t5u_o2" }) {
			Org o = new Org();
			o.setOrgid(id);
			o.setCaption("Org " + id);
			o.setParentId("--");
			os.add(o);
		}
	}

	@AfterEach
	void cleanUp() {
		// Each recorded id is removed from both orgs. As the first test asserts, removing a user
		// from its last org deletes the user.
		for (String id : users)
			for (String org : new String[] { "t5u_o2", "t5u_o1" })
				us.delete(org, id);
		os.delete(new OrgContext(), "t5u_o2");
		os.delete(new OrgContext(), "t5u_o1");
	}

	private User user(String id) {
		User u = new User();
		u.setUserid(id);
		u.setCaption("User " + id);
		u.setOrgid("t5u_o1");
		u.setOrgcaption("Org t5u_o1");
		u.setPassword("pw_" + id);
		u.setEnabled(true);
		// Recorded before us.add, so an add that throws (licence cap, duplicate) still leaves its
		// id for cleanup.
		users.add(id);
		us.add(u);
		return u;
	}

	@Test
	void userServiceAddFindModifyPageDelete() {
		user("t5u_a");
		user("t5u_b");
		User a = us.query("t5u_a", true);
		assertEquals("User t5u_a", a.getCaption());
		assertTrue(us.checkPassword(a, "pw_t5u_a"));
		// The default PageRequest counts both users of t5u_o1. PageRequest(1, 1) returns a one-row
		// list from those same two.
		assertEquals(2, us.find("t5u_o1", new PageRequest()).getTotalCount());
		assertEquals(1, us.find("t5u_o1", new PageRequest(1, 1)).list().size());
		// Asserted only as a lower bound, because this overload can count users beyond the two
		// made here.
		assertTrue(us.find(true, new PageRequest()).getTotalCount() >= 2);
		assertEquals("t5u_b", us.findAll(new PageRequest(0, 5), null, new Expression("userid=?"), "t5u_b").list().get(0).getUserid());

		// The caption is changed on a clone, so the next assertion checks what query returns after
		// modify rather than the local object.
		User changed = a.clone();
		changed.setCaption("Renamed");
		us.modify(changed);
		assertEquals("Renamed", us.query("t5u_a", true).getCaption());

		// A second membership: getOrgs with true then has 2 entries, and with false it maps the
		// org id to its caption.
		us.addUserOrg(new UserOrg("t5u_a", "t5u_o2", "Org t5u_o2", false));
		assertEquals(2, us.getOrgs("t5u_a", true).size());
		assertEquals("Org t5u_o2", us.getOrgs("t5u_a", false).get("t5u_o2"));
		assertEquals(1, us.find("t5u_o2", new PageRequest()).getTotalCount());

		// removing the user from one of its orgs keeps the user; from the last one removes it
		us.delete("t5u_o1", "t5u_a");
		// After leaving t5u_o1, the user's org becomes t5u_o2.
		assertEquals("t5u_o2", us.query("t5u_a", true).getOrgid());
		us.delete("t5u_o2", "t5u_a");
		assertNull(us.query("t5u_a", false));
		assertEquals(1, us.find("t5u_o1", new PageRequest()).getTotalCount());
	}

	@Test
	void theLicenceRefusesThe21stUser() {
		// Fills up to exactly 20 users from however many already exist. With 3 existing users it
		// adds t5u_l3 through t5u_l19, which is 17 users; with 20 or more it adds none.
		long count = us.findAll(new PageRequest()).getTotalCount();
		for (long i = count; i < 20; i++)
			user("t5u_l" + i);
		assertEquals(20, us.findAll(new PageRequest()).getTotalCount());
		// The 21st add must throw with a message mentioning 20 and leave no user stored.
		RuntimeException e = assertThrows(RuntimeException.class, () -> user("t5u_over"));
		assertTrue(e.getMessage().contains("20"), e.getMessage());
		assertNull(us.query("t5u_over", false));
	}

	@Test
	void duplicatesAndPasswordChangesFollowTheRules() throws Exception {
		user("t5u_p");
		// Three refusals: the same user id again, a membership the user already has, and a
		// membership for a user that does not exist.
		assertThrows(RuntimeException.class, () -> user("t5u_p"));
		assertThrows(RuntimeException.class, () -> us.addUserOrg(new UserOrg("t5u_p", "t5u_o1", "Org t5u_o1", false)));
		assertThrows(RuntimeException.class, () -> us.addUserOrg(new UserOrg("t5u_none", "t5u_o2", "Org t5u_o2", false)));

		// Only getId is stubbed; changePassword tells the caller apart by that id.
		Login self = Mockito.mock(Login.class);
		Mockito.when(self.getId()).thenReturn("t5u_p");
		// Acting as itself, the user is refused both with a wrong old password and with a new
		// password equal to the old one.
		assertThrows(Exception.class, () -> us.changePassword(self, "t5u_p", "wrong", "new1"));
		assertThrows(Exception.class, () -> us.changePassword(self, "t5u_p", "pw_t5u_p", "pw_t5u_p"));
		us.changePassword(self, "t5u_p", "pw_t5u_p", "new1");
		assertTrue(us.checkPassword(us.query("t5u_p", true), "new1"));
		// an administrator resets another user's password without the old one
		Login admin = Mockito.mock(Login.class);
		Mockito.when(admin.getId()).thenReturn("admin");
		// An admin caller may pass null as the old password; afterwards new1 no longer matches.
		us.changePassword(admin, "t5u_p", null, "new2");
		assertFalse(us.checkPassword(us.query("t5u_p", true), "new1"));
	}
}
