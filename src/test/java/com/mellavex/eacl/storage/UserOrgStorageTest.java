/*
 * Runs the org and user services from UserOrgServiceFactory against the main database. It builds a
 * three-node org tree and checks query, paging, search, locking and renaming. It then adds two
 * users, moves one to another main org, links it to a second org, and deletes users and then orgs,
 * children first. The second test parses the third-party org and user mappings and renames their
 * entities. It builds services on "thirddb", inserts rows through an ORM session and reads them
 * back through those services. Nested try/finally blocks remove the rows even when an assertion
 * fails.
 */
package com.mellavex.eacl.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.thirdtree.ThirdDbOrgTestSer;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.eacl.org.tree.OrgTreeEntityInfoParser;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.eacl.user.UserEntityInfoParser;
import com.mellavex.eacl.user.userthirdimpl.ThirdDbUserTestSer;
import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.helper.EntityAdvFunc;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.QueryList;
import com.mellavex.util.exp.Expression;

/** Orgs (tree) and users with their org links, through the repositories the org and user services are wired with. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UserOrgStorageTest {
	@Autowired
	private UserOrgServiceFactory factory;
	@Autowired
	private EntityInfoManager entities;

	/**
	 * An org with caption "t3 org <id>" under the given parent; that caption prefix is what the
	 * search below matches.
	 */
	private static Org org(String id, String parent) {
		return new Org(id, "t3 org " + id, parent, false, true, null, null, null, null, null, Calendar.getInstance());
	}

	/**
	 * Keeps list order, so assertions on the result also check ordering.
	 */
	private static List<String> ids(List<Org> l) {
		return l.stream().map(Org::getOrgid).collect(Collectors.toList());
	}

	@Test
	void orgTreeAndUsersAreStoredFoundPagedChangedAndRemoved() {
		OrgService orgs = factory.getOrgService();
		UserService users = factory.getUserService();
		orgs.add(org("t3_o1", "--"));
		orgs.add(org("t3_o2", "t3_o1"));
		orgs.add(org("t3_o3", "t3_o1"));
		try {
			// The full query fills the parent and the ancestor ids, whose first entry is t3_o1.
			Org o2 = orgs.query(new OrgContext(), "t3_o2", true);
			assertEquals("t3_o1", o2.getParentId());
			assertEquals("t3_o1", o2.getUpids()[0]);
			// t3_o1 has children, so it is not a leaf.
			assertFalse(orgs.query(null, "t3_o1", true).isIsleaf());
			// A page request of -1, -1 returns both children here, in id order.
			assertEquals(List.of("t3_o2", "t3_o3"), ids(orgs.findOrgs(null, "t3_o1", false, new PageRequest(-1, -1)).list()));
			// Page size 1 still reports a total of 2 children.
			assertEquals(2, orgs.findOrgs(null, "t3_o1", false, new PageRequest(0, 1)).getTotalCount());
			// The caption search matches all three orgs, as their captions start with "t3 org
			// t3_o".
			assertEquals(3, orgs.search("t3 org t3_o", null, new PageRequest(-1, -1)).getTotalCount());
			// After locking t3_o1, the child t3_o2 reads back locked while t3_o1 itself does not.
			orgs.lockOrgs(null, new String[] { "t3_o1" }, 2);
			assertTrue(orgs.query(null, "t3_o2", true).isLocked());
			assertFalse(orgs.query(null, "t3_o1", true).isLocked());
			// After unlocking t3_o1, the child t3_o3 reads back unlocked.
			orgs.unlockOrgs(null, new String[] { "t3_o1" }, 3);
			assertFalse(orgs.query(null, "t3_o3", true).isLocked());
			o2.setCaption("t3 renamed");
			orgs.modify(o2);
			assertEquals("t3 renamed", orgs.query(null, "t3_o2", true).getCaption());

			// Two users in t3_o2, one enabled and one not, for the paging and condition checks.
			User u = new User("t3_u1", "t3 user", "t3_o2", "pw", true, "a@b", null, Calendar.getInstance(), null, null);
			u.setOrgcaption("t3 renamed");
			users.add(u);
			users.add(new User("t3_u2", "t3 user 2", "t3_o2", "pw", false, null, null, Calendar.getInstance(), null, null));
			try {
				User got = users.query("t3_u1", true);
				assertEquals("t3_o2", got.getOrgid());
				assertTrue(got.isEnabled());
				// Page size 1 returns one row but a total of 2.
				assertEquals(2, users.find("t3_o2", new PageRequest(0, 1)).getTotalCount());
				assertEquals(1, users.find("t3_o2", new PageRequest(0, 1)).list().size());
				// The QueryList limits the columns read, and the condition picks the disabled
				// user.
				assertEquals(List.of("t3_u2"), users.findAll(new PageRequest(), new QueryList("userid", "caption"), new Expression("orgid=? and enabled=?"), "t3_o2", false)
						.list().stream().map(User::getUserid).collect(Collectors.toList()));
				got.setCaption("t3 changed");
				got.setOrgid("t3_o3");
				users.modify(got);
				got = users.query("t3_u1", true);
				assertEquals("t3 changed", got.getCaption());
				assertEquals("t3_o3", got.getOrgid());
				// Adds t3_o2 as an extra link; getOrgs with false lists that link and not the main
				// org t3_o3.
				users.addUserOrg(new UserOrg("t3_u1", "t3_o2", "t3 renamed", false));
				assertEquals(List.of("t3_o2"), List.copyOf(users.getOrgs("t3_u1", false).keySet()));
				// removing the main org makes the remaining link the main one
				users.delete("t3_o3", "t3_u1");
				assertEquals("t3_o2", users.query("t3_u1", true).getOrgid());
				// The former extra link is now the main org, so no extra links remain.
				assertTrue(users.getOrgs("t3_u1", false).isEmpty());
			} finally {
				// Deleting by org and user removes the users, as the null query afterwards shows.
				users.delete("t3_o2", "t3_u1");
				users.delete("t3_o2", "t3_u2");
			}
			assertNull(users.query("t3_u1", false));
			assertEquals(0, users.find("t3_o2", new PageRequest(-1, -1)).getTotalCount());
		} finally {
			// Children are deleted before the root.
			orgs.delete(null, "t3_o3");
			orgs.delete(null, "t3_o2");
			orgs.delete(null, "t3_o1");
		}
		assertNull(orgs.query(null, "t3_o1", false));
	}

	@Test
	void thirdPartyOrgsAndUsersAreReadFromTheSecondDatabase() throws Exception {
		// the services the org settings page tries a third-party source with, on the second database
		OrgEntityInfoBean oe = (OrgEntityInfoBean) new OrgTreeEntityInfoParser(VfsHelper.loadConfigFile("/config/org/org-thirddb-mapping.xml")).parse();
		UserEntityInfoBean ue = (UserEntityInfoBean) new UserEntityInfoParser(VfsHelper.loadConfigFile("/config/org/user-thirddb-mapping.xml")).parse();
		oe.setEntityName("t3_third_org");
		ue.setEntityName("t3_third_user");
		// The beans are fetched with constructor arguments: the data source name and the entity
		// info.
		ThirdDbOrgTestSer orgs = SpringContextHolder.getBean(ThirdDbOrgTestSer.class, new Object[] { "thirddb", oe });
		ThirdDbUserTestSer users = SpringContextHolder.getBean(ThirdDbUserTestSer.class, new Object[] { "thirddb", ue });
		// init runs before the services are used; destroy is paired with it in finally.
		orgs.init();
		users.init();
		Session s = entities.getSessionFactory("thirddb").openSession();
		try {
			// Tables come from the renamed mappings, and rows go in directly through the session
			// rather than through the services.
			EntityAdvFunc.repairTable(s, "t3_third_org", null);
			EntityAdvFunc.repairTable(s, "t3_third_user", null);
			s.add("t3_third_org", org("t3_to1", "--"));
			s.add("t3_third_org", org("t3_to2", "t3_to1"));
			s.add("t3_third_user", new User("t3_tu", "t3 third user", "t3_to2", "pw", true, null, null, null, null, null));
			// Checked with contains, so other root orgs in that table do not fail it.
			assertTrue(ids(orgs.findRootOrgs(null, new PageRequest(-1, -1)).list()).contains("t3_to1"));
			assertEquals(List.of("t3_to2"), ids(orgs.findOrgs(null, "t3_to1", false, new PageRequest(-1, -1)).list()));
			assertEquals("t3_to1", orgs.query(null, "t3_to2", true).getParentId());
			assertEquals("t3 third user", users.query("t3_tu", true).getCaption());
			assertEquals(1, users.find("t3_to2", new PageRequest(-1, -1)).getTotalCount());
			// The main user service does not see the third-party user.
			assertNull(factory.getUserService().query("t3_tu", false));
		} finally {
			// Users are removed by id and orgs by id prefix.
			s.delete("t3_third_user", new Expression("userid=?"), "t3_tu");
			s.delete("t3_third_org", new Expression("orgid like ?"), "t3_to%");
			s.close();
			orgs.destroy();
			users.destroy();
		}
	}
}
