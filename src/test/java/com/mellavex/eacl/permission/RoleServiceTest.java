/*
 * Exercises the role service on a running application: creating, relating, moving, exporting and
 * removing roles; rejecting duplicate ids and cycles; reading roles from a third-party source on a
 * second datasource; granting a role through a match formula; and the separation-of-powers
 * switches. Relations are parent-child pairs with "--" as the root. Tests that change shared
 * configuration (RoleConfig, RoleConfigMgr, SecurityConfig) restore it in finally. Role ids carry
 * a t6r_ prefix. The formula test polls with PmFixtures.await, which checks every 100 ms for up to
 * about ten seconds.
 */
package com.mellavex.eacl.permission;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import com.mellavex.eacl.PmFactory;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.pmchecker.UsePmChecker;
import com.mellavex.eacl.role.PowersSeparation;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleAuthRelationEntity;
import com.mellavex.eacl.role.RoleConfig;
import com.mellavex.eacl.role.RoleConfigMgr;
import com.mellavex.eacl.role.RoleRelation;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.eacl.role.SecurityConfig;
import com.mellavex.eacl.role.repository.RoleRelationThirdRepository;
import com.mellavex.eacl.role.repository.RoleThirdRepository;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.helper.EntityAdvFunc;
import com.mellavex.util.exp.Expression;

/** The role service, roles by match formula and separation of powers. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RoleServiceTest {
	@Autowired
	private RoleService rs;
	@Autowired
	private PmService ps;
	@Autowired
	private RoleConfig roleConfig;
	@Autowired
	private RoleConfigMgr roleConfigMgr;
	@Autowired
	private EntityInfoManager eim;
	@Autowired
	private ApplicationContext ctx;
	@Autowired
	private UserOrgServiceFactory f;
	@Autowired
	private PowersSeparation powers;
	@Autowired
	private SecurityConfig security;
	@Autowired
	private PmFactory pmFactory;
	@Autowired
	private PmAuditManager audit;

	/**
	 * The name is the id in upper case, so a role can be checked by name, for example t6r_t2 gives
	 * "T6R_T2"; owner is always admin.
	 */
	private static Role role(String id, String matchExp) {
		Role r = new Role();
		r.setId(id);
		r.setName(id.toUpperCase());
		r.setOwnerid("admin");
		r.setMatchExp(matchExp);
		return r;
	}

	/**
	 * Keeps the service's order; callers use containsAll or a single element, so order does not
	 * matter to them.
	 */
	private static List<String> ids(Iterable<Role> roles) {
		List<String> l = new ArrayList<>();
		roles.forEach(r -> l.add(r.getId()));
		return l;
	}

	@Test
	void addRelateMoveExportAndRemoveRoles() throws Exception {
		for (String id : new String[] { "t6r_a", "t6r_b", "t6r_c" })
			rs.add(role(id, null));
		try {
			// New roles are expected to sit under the root next to the built-in ADMIN and ALLUSER.
			assertTrue(ids(rs.getRoleChildren("--", false)).containsAll(List.of("ADMIN", "ALLUSER", "t6r_a", "t6r_c")));
			// relate b under a, then move it from a to c as the role page does (link to the target, unlink the source)
			rs.addRoleRelation(new RoleRelation("t6r_a", "t6r_b"));
			// The test expects the root link to remain after addRoleRelation, so it is removed
			// explicitly; the assertion at the end of this block checks that t6r_b has left the
			// root.
			rs.removeRelation("--", "t6r_b");
			assertEquals("t6r_a", rs.getRoleParent("t6r_b").getId());
			rs.addRoleRelation(new RoleRelation("t6r_c", "t6r_b"));
			rs.removeRelation("t6r_a", "t6r_b");
			assertEquals("t6r_c", rs.getRoleParent("t6r_b").getId());
			assertEquals(List.of("t6r_b"), ids(rs.getRoleChildren("t6r_c", true)));
			assertFalse(ids(rs.getRoleChildren("--", false)).contains("t6r_b"));

			// Two files: role rows, which contain the upper-case name, and relations written as
			// tab-separated "parent child" lines.
			File[] files = rs.exportRole(List.of("t6r_b", "t6r_c"), null);
			assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("T6R_B"));
			assertTrue(new String(Files.readAllBytes(files[1].toPath()), "UTF-8").contains("t6r_c\tt6r_b"));

			// removing a role drops its grants, the grants on it, and its children fall back to the root
			ps.savePm(PmHost.createPmHost("t6r_c", AuthType.ROLE.getType()), List.of(PmFixtures.pm("EACL$16$token", "view", false)));
			// t6r_x holds t6r_c through a grant on the role's own resource id. Removing the role
			// must clear this grant as well as the role's own grants.
			ps.savePm(PmHost.createPmHost("t6r_x", AuthType.USER.getType()), List.of(PmFixtures.pm("EACL$4$t6r_c", "owner", false)));
			assertTrue(rs.remove("t6r_c"));
			assertNull(rs.find("t6r_c"));
			assertTrue(ps.listPms("EACL$4$t6r_c").isEmpty());
			assertTrue(ps.getPmSet(PmHost.createPmHost("t6r_c", AuthType.ROLE.getType())).isEmpty());
			assertTrue(ids(rs.getRoleChildren("--", false)).contains("t6r_b"));
		} finally {
			// Guarded by find because the test body may already have removed some of these roles.
			for (String id : new String[] { "t6r_a", "t6r_b", "t6r_c" })
				if (rs.find(id) != null)
					rs.remove(id);
		}
	}

	@Test
	void roleRulesSystemRolesDuplicatesAndCycles() {
		// The built-in ADMIN comes back as the same constant instance.
		assertSame(Role.ADMIN, rs.find("ADMIN"));
		rs.add(role("t6r_p", null));
		rs.add(role("t6r_q", null));
		try {
			// A second add with an existing id throws; the message is checked for the expected
			// text.
			RuntimeException dup = assertThrows(RuntimeException.class, () -> rs.add(role("t6r_p", null)));
			assertTrue(dup.getMessage().contains("已存在相同的角色编号"));
			rs.addRoleRelation(new RoleRelation("t6r_p", "t6r_q"));
			// With p already the parent of q, making q the parent of p would close a loop; the
			// self-relation after it is rejected too.
			RuntimeException cycle = assertThrows(RuntimeException.class, () -> rs.addRoleRelation(new RoleRelation("t6r_q", "t6r_p")));
			assertTrue(cycle.getMessage().contains("循环引用"));
			assertThrows(RuntimeException.class, () -> rs.addRoleRelation(new RoleRelation("t6r_p", "t6r_p")));
		} finally {
			rs.remove("t6r_q");
			rs.remove("t6r_p");
		}
	}

	@Test
	void thirdPartyRoleSourceOnTheSecondDatabase() {
		// The original datasource name is kept so finally can restore it.
		String ds = roleConfig.getDs();
		roleConfig.setDs("thirddb");
		roleConfigMgr.setEnableThirdRole(true);
		RoleThirdRepository roles = ctx.getBean(RoleThirdRepository.class);
		RoleRelationThirdRepository rels = ctx.getBean(RoleRelationThirdRepository.class);
		try {
			Session s = eim.getSessionFactory("thirddb").openSession();
			try {
				// The three third-party tables are repaired on thirddb before rows are written;
				// the session is closed in finally.
				for (String e : new String[] { "role_third", "rolerelation_third", "roleauthrelation_third" })
					EntityAdvFunc.repairTable(s, e, null);
			} finally {
				s.close();
			}
			roles.add(role("t6r_t1", null));
			roles.add(role("t6r_t2", null));
			// The root relation makes t6r_t1 a top-level role; t6r_t2 hangs under it.
			rels.add(new RoleRelation("--", "t6r_t1"));
			rels.add(new RoleRelation("t6r_t1", "t6r_t2"));
			RoleAuthRelationEntity link = new RoleAuthRelationEntity();
			link.setId("t6r_link");
			link.setAuthid("t6r_someone");
			link.setAuthtype(AuthType.USER.getType());
			link.setRoleid("t6r_t1");
			link.setOpers("owner");
			// The role-user link is written through the role service's relation repository;
			// listPms below is expected to turn it into a Permission whose operation is the link's
			// opers.
			rs.getRoleAuthRelationRepository().add(link);

			assertEquals("T6R_T2", rs.find("t6r_t2").getName());
			assertSame(Role.ADMIN, rs.find("ADMIN"));
			assertEquals("t6r_t1", rs.getRoleParent("t6r_t2").getId());
			assertTrue(ids(rs.getRoleChildren("--", true)).containsAll(List.of("t6r_t1", "t6r_t2")));
			// who holds the role comes from the role-user relation table
			List<Permission> holders = new ArrayList<>(ps.listPms("EACL$4$t6r_t1", AuthType.USER.getType()));
			assertEquals(1, holders.size());
			assertEquals("t6r_someone", holders.get(0).getAuthid());
			assertEquals("owner", holders.get(0).getOperation());
			// the third-party source is read-only
			assertThrows(RuntimeException.class, () -> rs.add(role("t6r_t3", null)));
			assertThrows(RuntimeException.class, () -> rs.remove("t6r_t1"));
		} finally {
			// Removes rows by the t6r_% pattern, then clears the permission cache so no
			// third-party role stays cached once the source is switched off.
			roles.removeAll(new Expression("id like ?"), "t6r_%");
			rels.removeAll(new Expression("roleId like ?"), "t6r_%");
			rs.getRoleAuthRelationRepository().remove("t6r_link");
			roleConfigMgr.setEnableThirdRole(false);
			roleConfig.setDs(ds);
			ps.removeCache();
		}
		assertNull(rs.find("t6r_t1"));
	}

	@Test
	void matchFormulaGrantsTheRoleAndTakesItBack() throws Exception {
		PmFixtures.addOrg(f, "t6r_o", "--");
		PmFixtures.addUser(f, "t6r_u", "t6r_o", "m1@t6");
		try {
			// The formula matches the user whose email is m1@t6.
			Role r = role("t6r_m", "USER.email='m1@t6'");
			rs.add(r);
			assertTrue(PmFixtures.await(() -> hasRole("t6r_u", "t6r_m")), "user matching the formula gains the role");
			// modify gets a copy with the email changed from m1@t6 to m2@t6, so the formula no
			// longer matches.
			var u = f.getUserService().query("t6r_u", true).clone();
			u.setEmail("m2@t6");
			f.getUserService().modify(u);
			assertTrue(PmFixtures.await(() -> !hasRole("t6r_u", "t6r_m")), "changed user loses the role");
			r.setMatchExp("USER.email='m2@t6'");
			rs.save(r);
			assertTrue(PmFixtures.await(() -> hasRole("t6r_u", "t6r_m")), "changed formula matches again");
			// Membership shows through listPmHosts only; the test expects no grant on the role's
			// resource id.
			Permission grant = ps.listPms("EACL$4$t6r_m").stream().findFirst().orElse(null);
			assertNull(grant, "formula grants are kept apart from grants made by hand");
		} finally {
			if (rs.find("t6r_m") != null)
				rs.remove("t6r_m");
			PmFixtures.remove(f, "t6r_o", new String[] { "t6r_u" }, "t6r_o");
		}
	}

	/**
	 * True when the user's hosts include the role as a ROLE host; this relies on PmHost equality.
	 */
	private boolean hasRole(String user, String role) {
		return ps.listPmHosts(user).contains(PmHost.createPmHost(role, AuthType.ROLE.getType()));
	}

	@Test
	void separationOfPowersSwitches() {
		// Preconditions: system roles are off and SYSSSA does not exist.
		assertFalse(powers.isLoadSystemRole());
		assertNull(rs.find("SYSSSA"));
		security.setLoadsystemrole(true);
		security.setForbidadmin(true);
		security.setAuditpermission(true);
		PmHost host = PmHost.createPmHost("t6r_aud", AuthType.ROLE.getType());
		try {
			// init runs after the three flags are set, and the role, forbidden and checker
			// assertions depend on it.
			powers.init();
			assertEquals("SYSSSO", rs.find("SYSSSO").getId());
			assertTrue(Role.ADMIN.isForbidden());
			assertTrue(pmFactory.createPmChecker("t6r_aud") instanceof UsePmChecker);
			// with permission audit on, a save waits for the auditor instead of taking effect
			audit.saveAuditPermission(List.of(PmFixtures.pm("EACL$16$token", "view", false)), host);
			assertTrue(ps.getPmSet(host).isEmpty());
			assertTrue(audit.getNeedAuditPmHosts().stream().anyMatch(h -> "t6r_aud".equals(h.getAuthid())));
			audit.refuseAuditPermission(host);
			assertFalse(audit.getNeedAuditPmHosts().stream().anyMatch(h -> "t6r_aud".equals(h.getAuthid())));
		} finally {
			security.setLoadsystemrole(false);
			security.setForbidadmin(false);
			security.setAuditpermission(false);
			// SYS roles are removed from the list before init runs again, so that afterwards
			// SYSSSO is gone and ADMIN is no longer forbidden.
			powers.getRoles().removeIf(r -> r.getId().startsWith("SYS"));
			powers.init();
		}
		assertFalse(Role.ADMIN.isForbidden());
		assertNull(rs.find("SYSSSO"));
	}
}
