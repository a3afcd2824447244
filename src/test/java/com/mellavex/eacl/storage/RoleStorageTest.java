/*
 * Stores a role and its relations in the main database and checks their fields, flags and parent
 * links through find, save and removal. The second test points the shared RoleConfig at the data
 * source "thirddb" and builds the third-party role, relation and role-auth tables there. It then
 * writes and reads a role through the third-party repositories. It puts the original data source
 * back in finally, so other tests using the same context see the setting unchanged.
 */
package com.mellavex.eacl.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleAuthRelationEntity;
import com.mellavex.eacl.role.RoleConfig;
import com.mellavex.eacl.role.RoleRelation;
import com.mellavex.eacl.role.repository.RoleAuthRelationRepository;
import com.mellavex.eacl.role.repository.RoleRelationRepository;
import com.mellavex.eacl.role.repository.RoleRelationThirdRepository;
import com.mellavex.eacl.role.repository.RoleRepository;
import com.mellavex.eacl.role.repository.RoleThirdRepository;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.helper.EntityAdvFunc;
import com.mellavex.util.exp.Expression;

/** Roles and role relations through their repositories; the third-party role tables on the second database. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RoleStorageTest {
	@Autowired
	private RoleRepository roles;
	@Autowired
	private RoleRelationRepository relations;
	@Autowired
	private RoleThirdRepository thirdRoles;
	@Autowired
	private RoleRelationThirdRepository thirdRelations;
	@Autowired
	private RoleAuthRelationRepository thirdAuths;
	@Autowired
	private RoleConfig roleConfig;
	@Autowired
	private EntityInfoManager entities;

	@Test
	void roleAndItsRelationsAreStoredChangedAndRemoved() {
		// matchExp and modify are set after construction and must survive the round trip through
		// add and find.
		Role r = new Role("t3_role", "t3 role", null, "d", null, "admin", 5);
		r.setMatchExp("USER.orgid='t3'");
		r.setModify(true);
		roles.add(r);
		// Called twice; the single relation found below shows the repeat adds no second row.
		relations.addSysRoleRelation("t3_role");
		relations.addSysRoleRelation("t3_role");
		try {
			Role got = roles.find("t3_role");
			assertEquals("USER.orgid='t3'", got.getMatchExp());
			assertTrue(got.isModify());
			assertFalse(got.isForbidden());
			got.setForbidden(true);
			roles.save(got);
			assertTrue(roles.find("t3_role").isForbidden());
			assertTrue(roles.findAll().stream().anyMatch(x -> x.getId().equals("t3_role")));
			List<RoleRelation> rel = relations.findAll(new PageRequest(), new Expression("roleId=?"), "t3_role").list();
			assertEquals(1, rel.size());
			// The system relation links the role to the parent "--".
			assertEquals("--", rel.get(0).getParent());
			// A real parent is added and the "--" link removed, leaving t3_parent as the only
			// parent.
			relations.add(new RoleRelation("t3_parent", "t3_role"));
			relations.removeAll(new Expression("parent=? and roleId=?"), "--", "t3_role");
			assertEquals(List.of("t3_parent"), relations.findAll(new PageRequest(), new Expression("roleId=?"), "t3_role").list().stream()
					.map(RoleRelation::getParent).collect(Collectors.toList()));
		} finally {
			// Relations are removed before the role they point to.
			relations.removeAll(new Expression("roleId=?"), "t3_role");
			assertTrue(roles.remove("t3_role"));
		}
		assertEquals(0, relations.count(new Expression("roleId=?"), "t3_role"));
		assertNull(roles.find("t3_role"));
	}

	@Test
	void thirdPartyRolesAreReadFromTheSecondDatabase() throws Exception {
		// Keeps the configured data source name so finally can put it back.
		String ds = roleConfig.getDs();
		roleConfig.setDs("thirddb");
		// A session on the second database, closed in finally.
		Session s = entities.getSessionFactory("thirddb").openSession();
		try {
			// the third party's own tables, built here from the same mappings
			for (String e : new String[] { "role_third", "rolerelation_third", "roleauthrelation_third" })
				EntityAdvFunc.repairTable(s, e, null);
			// Empties the role-auth table so that the totals below see only this test's row.
			s.getConnection().createStatement().execute("DELETE FROM THIRD_ROLEAUTHRELATION");
			thirdRoles.add(new Role("t3_trole", "t3 third role", null, null, null, "t3_owner", 1));
			thirdRelations.add(new RoleRelation("--", "t3_trole"));
			RoleAuthRelationEntity a = new RoleAuthRelationEntity();
			a.setId("t3_ra");
			a.setAuthid("t3_tu");
			a.setAuthtype(0);
			a.setRoleid("t3_trole");
			a.setOpers("owner");
			a.setCreateDate(new Date());
			thirdAuths.add(a);
			assertEquals("t3 third role", thirdRoles.find("t3_trole").getName());
			// This findAll overload takes two nulls, then the condition, then its arguments as an
			// array.
			assertEquals("--", thirdRelations.findAll(null, null, new Expression("roleId = ?"), new Object[] { "t3_trole" }).list().get(0).getParent());
			assertEquals(1, thirdAuths.findAll(null, new Expression("roleid = ? and authtype = ?"), "t3_trole", 0).getTotalCount());
			// The role-auth row maps back to a host whose authid is the role id and which carries
			// the role's owner under "ownerid".
			List<PmHost> hosts = thirdAuths.findRolesByAuths(List.of(PmHost.createPmHost("t3_tu", 0)));
			assertEquals(1, hosts.size());
			assertEquals("t3_trole", hosts.get(0).getAuthid());
			assertEquals("t3_owner", hosts.get(0).get("ownerid"));
			// The role exists only on the second database, so the main repository does not find
			// it.
			assertNull(roles.find("t3_trole"));
		} finally {
			thirdAuths.remove("t3_ra");
			thirdRelations.removeAll(new Expression("roleId = ?"), "t3_trole");
			thirdRoles.remove("t3_trole");
			// The data source is restored before the session is closed.
			roleConfig.setDs(ds);
			s.close();
		}
	}
}
