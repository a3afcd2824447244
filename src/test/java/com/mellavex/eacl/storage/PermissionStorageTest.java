/*
 * Drives the permission repositories the way the permission services call them. Grants are saved
 * per host, a pair of auth id and type built by PmHost.createPmHost. They are then listed by
 * resource or by host, replaced by a second save, moved to another resource id and deleted. The
 * second test stores an audit host, a grant waiting for audit and a data-level grant for one host
 * and reads each back. Both tests wrap their checks in try/finally, so the rows for the "t3_" ids
 * are removed whether or not the assertions pass.
 */
package com.mellavex.eacl.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.datalevelpm.DataLevelPmEntity;
import com.mellavex.eacl.datalevelpm.DataPmRepository;
import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.permission.repository.AuditHostRepository;
import com.mellavex.eacl.permission.repository.AuditPermissionRepository;
import com.mellavex.eacl.permission.repository.PmRepository;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PropertySetter;
import com.mellavex.util.exp.Expression;

/** Grants, grants waiting for audit and data-level grants through their repositories, as the permission services call them. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PermissionStorageTest {
	@Autowired
	private PmRepository pms;
	@Autowired
	private AuditPermissionRepository auditPms;
	@Autowired
	private AuditHostRepository auditHosts;
	@Autowired
	private DataPmRepository dataPms;

	/**
	 * Collects operation names into a sorted set, so comparisons ignore row order and duplicates.
	 */
	private static Set<String> ops(Collection<? extends Permission> l) {
		return l.stream().map(Permission::getOperation).collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void grantsAreSavedListedMovedAndRemoved() {
		// Two hand-made grants on one resource plus one matched grant on a role resource, all for
		// host t3_u1 of type 0.
		PmHost host = PmHost.createPmHost("t3_u1", 0);
		List<Permission> set = new ArrayList<>();
		set.add(new Permission("EACL$2$t3_res", "view", null, 0, "admin"));
		set.add(new Permission("EACL$2$t3_res", "edit", null, 0, "admin"));
		Permission matched = new Permission("EACL$4$t3_role", "owner", "t3_u1", 0, "admin");
		// The match flag marks the grant that the second savePm below keeps, while the hand-made
		// ones are replaced.
		matched.setMatch(true);
		matched.setModuleType("EACL");
		matched.setResourceType(4);
		set.add(matched);
		pms.savePm(host, set);
		try {
			assertEquals(Set.of("edit", "view"), ops(pms.listPm("EACL$2$t3_res", false)));
			assertEquals(2, pms.listPm("EACL$2$t3_res", 0, true).size());
			// The matched grant does not show up here, although it is stored for the host, as the
			// host listing below shows.
			assertTrue(pms.listPm("EACL$4$t3_role", false).isEmpty());
			// Listing by several hosts returns their grants together; the second host has none, so
			// the result is t3_u1's three operations.
			assertEquals(Set.of("edit", "owner", "view"), ops(pms.listPm(List.of(host, PmHost.createPmHost("t3_none", 1)))));
			// findRolesByAuths returns only the matched role grant, "owner".
			assertEquals(Set.of("owner"), ops(pms.findRolesByAuths(List.of(host))));
			// saving the host again replaces its hand-made grants (match='0') and keeps the matched one
			pms.savePm(host, List.of(new Permission("EACL$2$t3_res", "delete", null, 0, "admin")));
			// The result is the newly saved delete grant plus the kept owner grant.
			assertEquals(Set.of("delete", "owner"), ops(pms.listPm(List.of(host))));
			// moving a resource subtree as PmServiceImpl.updatePm does
			pms.update(PropertySetter.create().add("resourceid", new Expression("'EACL$2$t3_moved' + mid(resourceid,13)")),
					new Expression(" left(resourceid,13) = ? "), "EACL$2$t3_res");
			assertEquals(Set.of("delete"), ops(pms.listPm("EACL$2$t3_moved", true)));
			// Two rows remain for the host: delete and owner.
			assertEquals(2, pms.count(new Expression("authid=? and authType = ?"), "t3_u1", 0));
			// Removes the matched grant by a full condition that includes match=true.
			pms.removeAll(new Expression("authid=? and authType = ? and  resourceid = ? and match=? "), "t3_u1", 0, "EACL$4$t3_role", true);
			assertTrue(pms.listPm("EACL$4$t3_role", true).isEmpty());
			// deleteBatch by id clears what is left for the host.
			pms.deleteBatch(pms.listPm(List.of(host)).stream().map(Permission::getId).collect(Collectors.toList()));
			assertEquals(0, pms.count(new Expression("authid=? and authType = ?"), "t3_u1", 0));
		} finally {
			// Removing by host catches any row an earlier failed assertion left behind.
			pms.removeAll(new Expression("authid=? and authType = ?"), "t3_u1", 0);
		}
	}

	@Test
	void grantsWaitingForAuditAndDataLevelGrants() {
		PmHost host = PmHost.createPmHost("t3_u2", 0);
		// The host carries a name and operations so it can be stored as an audit host.
		host.setAuthname("t3 user");
		host.setOpers("view");
		auditHosts.add(host);
		auditPms.saveAuditPm(new ArrayList<>(List.of(new Permission("EACL$2$t3_a", "view", "t3_u2", 0, "admin"))));
		DataLevelPmEntity d = new DataLevelPmEntity();
		// markNewId gives the data-level grant a generated id before add, as none is set by hand.
		d.markNewId();
		d.setAuthid("t3_u2");
		d.setAuthType(0);
		d.setResourceid("t3_table");
		d.setItemresid("t3_item");
		d.setExp("A=1");
		d.setType(DataLevelPmEntity.TYPE_ITEM);
		dataPms.add(d);
		try {
			assertEquals(Set.of("view"), ops(auditPms.getNeedAuditPm("t3_u2", 0)));
			assertEquals(1, auditPms.findAll(new PageRequest(), new Expression("authid=? and authType=?"), "t3_u2", 0).getTotalCount());
			// getOwnPmSet gathers the pending grants of the given hosts, and getPm(false) yields
			// the one view grant.
			assertEquals(1, auditPms.getOwnPmSet(List.of(host)).getPm(false).size());
			// A null page request lists all audit hosts; this one is recognised by its name.
			assertTrue(auditHosts.findAll((PageRequest) null).list().stream().anyMatch(h -> "t3 user".equals(h.getAuthname())));
			// Data-level grants are found by host, with the expression and item resource returned
			// as stored.
			Collection<DataLevelPmEntity> dl = dataPms.listPmHosts(List.of(host));
			assertEquals(1, dl.size());
			assertEquals("A=1", dl.iterator().next().getExp());
			assertEquals("t3_item", dl.iterator().next().getItemresid());
		} finally {
			// One delete for each store, each by host.
			auditHosts.deletePmHost(host);
			auditPms.deleteAuditPm("t3_u2", 0);
			dataPms.removeAll(new Expression("authid = ? " + " and authtype = ? "), "t3_u2", 0);
		}
		// These checks after finally confirm that each store is empty for the host.
		assertTrue(auditPms.getNeedAuditPm("t3_u2", 0).isEmpty());
		assertTrue(dataPms.listPmHosts(List.of(host)).isEmpty());
		assertFalse(auditHosts.findAll((PageRequest) null).list().stream().anyMatch(h -> "t3_u2".equals(h.getAuthid())));
	}
}
