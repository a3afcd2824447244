/*
 * Integration tests for the permission checker that PmFactory builds from a login, for the hooks
 * of the permission tree, and for orgs, users and roles seen as resources. Setup makes org t6c_o1
 * under the root "--", org t6c_o2 under t6c_o1, user t6c_u in t6c_o2 and a role owned by admin.
 * Teardown removes the role first and then the user and both orgs. The checker tests save grants
 * and denies on the user, its org, a parent org and the role, then build a checker and expect the
 * combined result. Resource ids with EACL$1$, EACL$2$ and EACL$4$ name orgs, users and roles, as
 * the resource tests show.
 */
package com.mellavex.eacl.permission;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.PmFactory;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.login.EsLogin;
import com.mellavex.eacl.pmchecker.AdminPmChecker;
import com.mellavex.eacl.pmchecker.AuthPmTreeHelperFactory;
import com.mellavex.eacl.pmchecker.PmCheckerImpl;
import com.mellavex.eacl.pmchecker.PmCheckerWithoutLogin;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.eres.OperAreaType;
import com.mellavex.exception.PermissionDenyException;

/** The permission checker, permission-tree hooks, and orgs, users and roles as resources. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PmCheckerTest {
	/**
	 * Integer auth-type codes used to build the PmHost that each grant is saved on.
	 */
	private static final int USER = AuthType.USER.getType(), ROLE = AuthType.ROLE.getType(), ORG = AuthType.ORG.getType(),
			SUBORG = AuthType.SUBORG.getType();
	@Autowired
	private UserOrgServiceFactory f;
	@Autowired
	private PmService ps;
	@Autowired
	private PmFactory pmFactory;
	@Autowired
	private RoleService rs;
	@Autowired
	private AuthPmTreeHelperFactory treeHelpers;

	@BeforeEach
	void addOrgsUserRole() {
		PmFixtures.addOrg(f, "t6c_o1", "--");
		PmFixtures.addOrg(f, "t6c_o2", "t6c_o1");
		// The third argument is the email that the condition USER.email='c@t6' is later expected
		// to match.
		PmFixtures.addUser(f, "t6c_u", "t6c_o2", "c@t6");
		Role r = new Role();
		r.setId("t6c_r");
		r.setName("Checker role");
		r.setOwnerid("admin");
		rs.add(r);
	}

	@AfterEach
	void removeThem() {
		rs.remove("t6c_r");
		PmFixtures.remove(f, "t6c_o2", new String[] { "t6c_u" }, "t6c_o2", "t6c_o1");
	}

	/**
	 * A new checker is built on every call; the tests call it again after changing grants instead
	 * of reusing one built earlier.
	 */
	private PmChecker checker() {
		return pmFactory.createPmChecker(EsLogin.makeUserLogin("t6c_u"));
	}

	@Test
	void userCheckerCombinesUserOrgParentOrgAndRoleGrantsAndDenies() {
		// An owner grant on the role resource makes the user a member of the role, as containsRole
		// confirms below.
		ps.savePm(PmHost.createPmHost("t6c_u", USER), List.of(PmFixtures.pm("EACL$4$t6c_r", "owner", false),
				PmFixtures.pm("EACL$16$userorg", "edit", false), PmFixtures.pm("EACL$16$token", "view", true)));
		ps.savePm(PmHost.createPmHost("t6c_o2", ORG), List.of(PmFixtures.pm("EACL$16$orgcfg", "view", false)));
		// Grants saved with SUBORG on t6c_o1 reach a user in its sub-org t6c_o2, and the AREA_ALL
		// grant on the org resource t6c_o1 also passes to t6c_o2.
		ps.savePm(PmHost.createPmHost("t6c_o1", SUBORG), List.of(PmFixtures.pm("EACL$16$orgset", "view", false),
				PmFixtures.pm("EACL$1$t6c_o1", "edit", OperAreaType.AREA_ALL.getType())));
		ps.savePm(PmHost.createPmHost("t6c_r", ROLE), List.of(PmFixtures.pm("EACL$16$token", "view", false),
				PmFixtures.pm("EACL$16$freeaccess", "manage", false)));

		PmChecker c = checker();
		assertTrue(c instanceof PmCheckerImpl);
		assertTrue(c.check("EACL$16$userorg", "edit"), "grant on the user");
		assertFalse(c.check("EACL$16$userorg", "delete"));
		assertTrue(c.check("EACL$16$orgcfg", "view"), "grant on the user's org");
		assertTrue(c.check("EACL$16$orgset", "view"), "grant on a parent org with its sub-orgs");
		// The role grants manage, and the checker is expected to let that cover delete.
		assertTrue(c.check("EACL$16$freeaccess", "delete"), "manage granted to one of the user's roles");
		assertTrue(c.containsRole("t6c_r"));
		assertFalse(c.check("EACL$16$token", "view"), "the user's deny beats the role's grant");
		// The three-argument check throws instead of returning false, and the message names the
		// resource.
		PermissionDenyException e = assertThrows(PermissionDenyException.class, () -> c.check("EACL$16$token", "view", true));
		assertTrue(e.getMessage().contains("EACL$16$token"));
		assertTrue(c.check("EACL$1$t6c_o2", "edit"), "inherited from the grant on the parent org resource");
		assertFalse(c.check("EACL$1$t6c_o2", "delete"));
		assertFalse(c.check("EACL$16$rolemgr", "view"));
		assertFalse(c.check("EACL$16$nosuchres", "view"));

		// The user id "admin" gets an AdminPmChecker, which passes a check that the ordinary user
		// fails, and a null id gets a PmCheckerWithoutLogin.
		PmChecker admin = pmFactory.createPmChecker(EsLogin.makeUserLogin("admin"));
		assertTrue(admin instanceof AdminPmChecker);
		assertTrue(admin.check("EACL$16$token", "view"));
		assertTrue(pmFactory.createPmChecker(EsLogin.makeUserLogin(null)) instanceof PmCheckerWithoutLogin);
	}

	@Test
	void denyOnAncestorAreasAndConditions() {
		Permission cond = PmFixtures.pm("EACL$16$rolemgr", "view", false), other = PmFixtures.pm("EACL$16$token", "view", false);
		// Conditions are tested against the logged-in user, so only the one naming the user's own
		// email grants anything.
		cond.setPmCondition("USER.email='c@t6'");
		other.setPmCondition("USER.email='nobody@t6'");
		ps.savePm(PmHost.createPmHost("t6c_r", ROLE), List.of(cond, other));
		// Three areas on the same org resource: AREA_ALL covers the org and its children, a plain
		// grant covers the org alone, and AREA_CHILDREN covers the children but not the org.
		ps.savePm(PmHost.createPmHost("t6c_u", USER), List.of(PmFixtures.pm("EACL$4$t6c_r", "owner", false),
				PmFixtures.pm("EACL$1$t6c_o1", "view", OperAreaType.AREA_ALL.getType()), PmFixtures.pm("EACL$1$t6c_o1", "edit", false),
				PmFixtures.pm("EACL$1$t6c_o1", "delete", OperAreaType.AREA_CHILDREN.getType())));
		PmChecker c = checker();
		assertTrue(c.check("EACL$1$t6c_o2", "view"));
		assertFalse(c.check("EACL$1$t6c_o2", "edit"), "a SELF grant does not pass to children");
		assertTrue(c.check("EACL$1$t6c_o2", "delete"));
		assertFalse(c.check("EACL$1$t6c_o1", "delete"), "a CHILDREN grant leaves the org itself out");
		assertTrue(c.check("EACL$16$rolemgr", "view"), "condition holds");
		assertFalse(c.check("EACL$16$token", "view"), "condition fails");
		// Only the org named in the view grant is listed; its child t6c_o2, reached through
		// AREA_ALL, is not.
		assertEquals(Set.of("EACL$1$t6c_o1"), c.getOrgResouceids(), "orgs the user may view");
		cond.setPmCondition("nosuchfunc(1)");
		ps.savePm(PmHost.createPmHost("t6c_r", ROLE), List.of(cond, other));
		assertFalse(checker().check("EACL$16$rolemgr", "view"), "a condition that cannot be computed grants nothing");

		// An AREA_ALL deny saved on the user's own org removes the view that the user's AREA_ALL
		// grant on t6c_o1 had passed down to t6c_o2.
		Permission deny = PmFixtures.pm("EACL$1$t6c_o1", "view", OperAreaType.AREA_ALL.getType());
		deny.setDeny(true);
		ps.savePm(PmHost.createPmHost("t6c_o2", ORG), List.of(deny));
		assertFalse(checker().check("EACL$1$t6c_o2", "view"), "a deny on an ancestor takes the inherited grant away");
	}

	@Test
	void treeHooksPassUsersAndPersonalResources() {
		PmChecker c = checker();
		assertEquals("EACL$9$", treeHelpers.getFilterTypes());
		assertEquals("", treeHelpers.getLeafTypes());
		// The hook returns 1 for the user resource and 0 for the other one; the checker then
		// passes the user resource without any grant, while the other one, never granted, fails.
		assertEquals(1, treeHelpers.check(ResourceUtil.getResource("EACL$2$t6c_u"), "delete", 0, c));
		assertEquals(0, treeHelpers.check(ResourceUtil.getResource("EACL$16$token"), "view", 0, c));
		// doFilter returns false for the personal resource, and the checker passes a view on it
		// without any grant.
		assertFalse(treeHelpers.doFilter(ResourceUtil.getResource("EACL$9$personal")));
		assertTrue(c.check("EACL$2$t6c_u", "delete"), "no grant needed on a user");
		assertTrue(c.check("EACL$9$personal", "view"));
		assertFalse(c.check("EACL$16$token", "view"));
	}

	@Test
	void orgsUsersAndRolesAsResources() {
		ResourceId o2 = ResourceUtil.getResource("EACL$1$t6c_o2");
		assertEquals("T6C_O2", o2.getCaption());
		// The parent chain runs t6c_o2, t6c_o1, then the root "--", and ends in null above the
		// root.
		assertEquals("EACL$1$t6c_o1", o2.getParentNode().getId());
		assertEquals("EACL$1$--", o2.getParentNode().getParentNode().getId());
		assertNull(o2.getParentNode().getParentNode().getParentNode());
		// listChildren returns only the direct children, so t6c_o1 lists t6c_o2 alone.
		assertEquals(List.of("EACL$1$t6c_o2"), ids(ResourceUtil.getResource("EACL$1$t6c_o1").listChildren(null)));
		assertTrue(ids(ResourceUtil.getResource("EACL$1$--").listChildren(null)).contains("EACL$1$t6c_o1"));

		ResourceId u = ResourceUtil.getResource("EACL$2$t6c_u");
		assertEquals("T6C_U", u.getCaption());
		assertEquals("EACL$1$t6c_o2", u.getParentNode().getId());
		// obj2Resource maps the queried user and org objects back to the same ids that getResource
		// accepts.
		assertEquals("EACL$2$t6c_u", ResourceUtil.obj2Resource(f.getUserService().query("t6c_u", true)).getId());
		assertEquals("EACL$1$t6c_o1", ResourceUtil.obj2Resource(f.getOrgService().query(null, "t6c_o1", true)).getId());

		ResourceId r = ResourceUtil.getResource("EACL$4$t6c_r");
		assertEquals("Checker role", r.getCaption());
		assertEquals("admin", r.getOwner());
		assertEquals("EACL$4$--", r.getParentNode().getId());
		assertTrue(ids(ResourceUtil.getResource("EACL$4$--").listChildren(null)).containsAll(List.of("EACL$4$ADMIN", "EACL$4$t6c_r")));
		assertEquals("EACL$4$t6c_r", ResourceUtil.obj2Resource(rs.find("t6c_r")).getId());
		// Ids that match no org, user or role resolve to null rather than throwing.
		assertNull(ResourceUtil.getResource("EACL$1$t6c_none"));
		assertNull(ResourceUtil.getResource("EACL$2$t6c_none"));
		assertNull(ResourceUtil.getResource("EACL$4$t6c_none"));
	}

	/**
	 * Reduces resources to their ids so lists can be compared with plain strings.
	 */
	private static List<String> ids(List<ResourceId> list) {
		List<String> l = new ArrayList<>();
		list.forEach(x -> l.add(x.getId()));
		return l;
	}
}
