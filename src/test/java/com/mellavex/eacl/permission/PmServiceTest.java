/*
 * Exercises the permission service on a running application (random port): saving, replacing,
 * adding and renaming grants for a host or a resource, and exporting them. One test swaps the
 * aspect's listener array for a recording proxy to check the order of the before and after
 * callbacks. Others create orgs and users through PmFixtures and check that deleting them, or
 * re-importing orgs over HTTP with clearing options, takes their grants away. The cache test works
 * by object identity: a repeated read must return the same instance until a write evicts it. Test
 * ids carry a t6s_ prefix, and most cleanup runs in finally blocks.
 */
package com.mellavex.eacl.permission;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.util.ReflectionTestUtils;

import com.mellavex.eacl.DataPmService;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebClient;
import com.mellavex.eacl.datalevelpm.DataLevelPmEntity;
import com.mellavex.eacl.datalevelpm.DatarangeExtendPmService;
import com.mellavex.eacl.permission.impl.PmServiceAspect;
import com.mellavex.eacl.role.RoleRelation;
import com.mellavex.eacl.role.RoleRelationCacheManager;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.ecore.repository.PageRequest;

/** The permission store, its aspect, grants removed with users and orgs, and the caches. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PmServiceTest {
	/**
	 * Numeric auth type codes, read once from AuthType, used both for PmHost instances and for the
	 * authType field of grants.
	 */
	private static final int USER = AuthType.USER.getType(), ROLE = AuthType.ROLE.getType(), ORG = AuthType.ORG.getType(),
			SUBORG = AuthType.SUBORG.getType();
	@Autowired
	private PmService ps;
	@Autowired
	private PmServiceAspect aspect;
	@Autowired
	private UserOrgServiceFactory f;
	@Autowired
	private DataPmService dataPms;
	@Autowired
	private DatarangeExtendPmService datarange;
	@Autowired
	private RoleService rs;
	@Autowired
	private RoleRelationCacheManager relationCache;
	@LocalServerPort
	private int port;

	/**
	 * Builds a grant that already names its holder, for calls where no PmHost supplies one: saves
	 * by resource, cover grants and datarange grants.
	 */
	private static Permission pm(String res, String op, String authid, int authType) {
		Permission p = PmFixtures.pm(res, op, false);
		p.setAuthid(authid);
		p.setAuthType(authType);
		return p;
	}

	/**
	 * Sorts the "resource:operation" strings so assertions do not depend on the order the service
	 * returns grants in; for example token:view and orgset:view always compare as [orgset:view,
	 * token:view]. sort(null) uses natural String order.
	 */
	private static List<String> res(Collection<Permission> pms) {
		List<String> l = new ArrayList<>();
		pms.forEach(p -> l.add(p.getResourceid() + ":" + p.getOperation()));
		l.sort(null);
		return l;
	}

	@Test
	void storeReplaceAddCoverRenameAndExport() throws Exception {
		PmHost h = PmHost.createPmHost("t6s_r", ROLE);
		try {
			ps.savePm(h, List.of(PmFixtures.pm("EACL$16$token", "view", false), PmFixtures.pm("EACL$16$orgset", "view", false)));
			assertEquals(List.of("EACL$16$orgset:view", "EACL$16$token:view"), res(ps.getPmSet(h)));
			// savePm by host replaces the whole set: the two view grants give way to the single
			// token edit grant. addPm on the next line appends instead.
			ps.savePm(h, List.of(PmFixtures.pm("EACL$16$token", "edit", false)));
			assertEquals(List.of("EACL$16$token:edit"), res(ps.getPmSet(h)));
			ps.addPm(h, List.of(PmFixtures.pm("EACL$16$orgcfg", "view", false)));
			assertEquals(List.of("EACL$16$orgcfg:view", "EACL$16$token:edit"), res(ps.getPmSet(h)));
			// Listing by resource and auth type can return other roles' grants too, hence the
			// filter on this role's authid.
			assertEquals(1, ps.listPms("EACL$16$orgcfg", ROLE).stream().filter(p -> "t6s_r".equals(p.getAuthid())).count());

			// by resource: add one grant, then delete it by id
			ps.savePm("EACL$16$t6s", List.of(pm("EACL$16$t6s", "view", "t6s_r", ROLE)), null);
			// The store assigns the id, so it is read back before the delete-by-id form (third
			// argument) can remove the grant.
			String id = ps.listPms("EACL$16$t6s").iterator().next().getId();
			ps.savePm("EACL$16$t6s", List.of(), List.of(id));
			assertTrue(ps.listPms("EACL$16$t6s").isEmpty());
			// cover grants replace equal ones instead of doubling them
			Permission cover = pm("EACL$16$t6s", "edit", "t6s_r", ROLE);
			ps.addCoverPms(List.of(cover));
			// A second, distinct instance with equal fields: the test expects cover grants to be
			// matched by value, so the count stays 1, and removeCoverPms with the first instance
			// still finds it.
			ps.addCoverPms(List.of(pm("EACL$16$t6s", "edit", "t6s_r", ROLE)));
			assertEquals(1, ps.listPms("EACL$16$t6s").size());
			ps.removeCoverPms(List.of(cover));
			assertTrue(ps.listPms("EACL$16$t6s").isEmpty());
			// a renamed resource id prefix carries its grants
			ps.updatePm("EACL$16$tok", "EACL$16$t6sx", true);
			assertEquals(List.of("EACL$16$orgcfg:view", "EACL$16$t6sxen:edit"), res(ps.getPmSet(h)));
			// Renames the exact id back, with the flag false, so the export further down still
			// sees EACL$16$token.
			ps.updatePm("EACL$16$t6sxen", "EACL$16$token", false);
			ps.deletePmByResouceId(h, "EACL$16$orgcfg");
			assertEquals(List.of("EACL$16$token:edit"), res(ps.getPmSet(h)));
			// exportPm returns a file; the test expects a tab-separated row holding the role id, a
			// type column and the resource id.
			String export = new String(Files.readAllBytes(ps.exportPm(List.of("t6s_r"), null).toPath()), "UTF-8");
			assertTrue(export.contains("t6s_r\t1\tEACL$16$token"));
		} finally {
			// A null list clears every grant of the host; the assertion after the finally block
			// checks this.
			ps.savePm(h, null);
		}
		assertTrue(ps.getPmSet(h).isEmpty());
	}

	@Test
	void aspectTellsTheListenersAboutSavesAndCacheClears() {
		List<String> calls = new ArrayList<>();
		// A JDK dynamic proxy records each listener call as method name, argument count and first
		// argument, taking the authid when that argument is a PmHost; savePm(h, list) records
		// "beforeSavePm2t6s_a". It returns null, which fits void listener methods.
		PmServiceListener spy = (PmServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PmServiceListener.class }, (p, m, args) -> {
					calls.add(m.getName() + (args == null ? 0 : args.length) + (args != null && args[0] instanceof PmHost
							? ((PmHost) args[0]).getAuthid() : args != null ? args[0] : ""));
					return null;
				});
		// The real listener array is kept and restored in finally so that later tests get the
		// normal listeners back.
		Object listeners = ReflectionTestUtils.getField(aspect, "listeners");
		ReflectionTestUtils.setField(aspect, "listeners", new PmServiceListener[] { spy });
		PmHost h = PmHost.createPmHost("t6s_a", ROLE);
		try {
			ps.savePm(h, List.of(PmFixtures.pm("EACL$16$token", "view", false)));
			// The resource form of savePm has three arguments, so it is recorded as
			// "beforeSavePm3EACL$16$token"; removeCache has none and is recorded as
			// "removeCache0".
			ps.savePm("EACL$16$token", List.of(), List.of());
			ps.removeCache();
			ps.savePm(h, null);
		} finally {
			ReflectionTestUtils.setField(aspect, "listeners", listeners);
		}
		assertEquals(List.of("beforeSavePm2t6s_a", "afterSavePm2t6s_a", "beforeSavePm3EACL$16$token", "afterSavePm3EACL$16$token",
				"removeCache0", "beforeSavePm2t6s_a", "afterSavePm2t6s_a"), calls);
	}

	@Test
	void deletingAUserOrOrgRemovesItsGrants() {
		PmFixtures.addOrg(f, "t6s_o", "--");
		PmFixtures.addUser(f, "t6s_u", "t6s_o", null);
		// Three hosts for the same pair: the user, the org, and the org as SUBORG. Each gets one
		// plain grant and one datarange grant, so both stores start at 3.
		List<PmHost> hosts = List.of(PmHost.createPmHost("t6s_u", USER), PmHost.createPmHost("t6s_o", ORG),
				PmHost.createPmHost("t6s_o", SUBORG));
		try {
			for (PmHost h : hosts) {
				ps.savePm(h, List.of(PmFixtures.pm("EACL$16$token", "view", false)));
				DataLevelPmEntity d = new DataLevelPmEntity(pm("EDIM$1$t6s", "datarange", h.getAuthid(), h.getAuthType()));
				d.setPmProperty("a");
				datarange.saveExpPermission(List.of(d), h);
			}
			assertEquals(3, ps.getOwnPmSet(hosts).listAll().size());
			assertEquals(3, dataPms.listPm(hosts).size());
			f.getUserService().delete("t6s_o", "t6s_u");
			// Deleting the user removes only its own host's grants (3 to 2); deleting the org
			// clears both org hosts.
			assertEquals(2, ps.getOwnPmSet(hosts).listAll().size());
			assertEquals(2, dataPms.listPm(hosts).size());
			f.getOrgService().delete(null, "t6s_o");
			assertTrue(ps.getOwnPmSet(hosts).listAll().isEmpty());
			assertTrue(dataPms.listPm(hosts).isEmpty());
		} finally {
			// Runs even after the deletes above; remove only deletes orgs that query still finds.
			PmFixtures.remove(f, "t6s_o", new String[] { "t6s_u" }, "t6s_o");
		}
	}

	/** Imports the exported orgs again through /eacl/orgmgr with the options given as query parameters. */
	private void reimportOrgs(String options) {
		// Logs in as admin, downloads the org export zip, and uploads the same bytes with the
		// given options. The response body must equal the expected JSON message exactly.
		WebClient admin = new WebClient(port, "admin", "admin");
		byte[] zip = admin.bytes("/eacl/orgmgr?action=doexport").body();
		assertEquals("{\"msg\":\"导入成功\"}", admin.upload("/eacl/orgmgr?action=doimport&" + options, "orgs.zip", zip).body());
	}

	@Test
	void aClearingOrgImportRemovesTheUserAndOrgDatarangeGrants() {
		PmFixtures.addOrg(f, "t6s_do", "--");
		PmFixtures.addUser(f, "t6s_du", "t6s_do", null);
		List<PmHost> hosts = List.of(PmHost.createPmHost("t6s_du", USER), PmHost.createPmHost("t6s_do", ORG),
				PmHost.createPmHost("t6s_do", SUBORG));
		try {
			for (PmHost h : hosts) {
				DataLevelPmEntity d = new DataLevelPmEntity(pm("EDIM$1$t6s", "datarange", h.getAuthid(), h.getAuthType()));
				d.setPmProperty("a");
				datarange.saveExpPermission(List.of(d), h);
			}
			// clear=true is expected to drop the datarange grants of the user and of both org
			// hosts.
			reimportOrgs("clear=true");
			assertTrue(dataPms.listPm(hosts).isEmpty());
		} finally {
			PmFixtures.remove(f, "t6s_do", new String[] { "t6s_du" }, "t6s_do");
		}
	}

	@Test
	void anOrgImportClearingTheUsersEmptiesTheOrgsUserList() {
		PmFixtures.addOrg(f, "t6s_io", "--");
		PmFixtures.addUser(f, "t6s_iu", "t6s_io", null);
		try {
			assertEquals(1, f.getUserService().find("t6s_io", new PageRequest()).list().size());
			// clearuser=true is expected to leave the org with no users; the org is then deleted,
			// and the guarded remove in finally skips it.
			reimportOrgs("clearuser=true");
			assertEquals(0, f.getUserService().find("t6s_io", new PageRequest()).list().size());
			f.getOrgService().delete(null, "t6s_io");
		} finally {
			PmFixtures.remove(f, "t6s_io", new String[] { "t6s_iu" }, "t6s_io");
		}
	}

	@Test
	void cachesHoldUntilTheWritesEvictThem() {
		PmHost h = PmHost.createPmHost("t6s_c", ROLE);
		// assertSame shows the second read came from the cache. The save then evicts it, so the
		// next read is a new instance holding the one grant.
		Collection<Permission> first = ps.getPmSet(h);
		assertSame(first, ps.getPmSet(h));
		ps.savePm(h, List.of(PmFixtures.pm("EACL$16$token", "view", false)));
		Collection<Permission> second = ps.getPmSet(h);
		assertNotSame(first, second);
		assertEquals(1, second.size());
		ps.savePm(h, null);

		// the data-level cache is cleared through the aspect whenever the permission cache is
		Object dl = dataPms.listDataLevelPms("t6s_c");
		assertSame(dl, dataPms.listDataLevelPms("t6s_c"));
		ps.removeCache();
		assertNotSame(dl, dataPms.listDataLevelPms("t6s_c"));

		// a user list cached by the user service goes when a user is removed, so the emptied org can go too
		PmFixtures.addOrg(f, "t6s_co", "--");
		PmFixtures.addUser(f, "t6s_cu", "t6s_co", null);
		try {
			Object users = f.getUserService().find("t6s_co", new PageRequest());
			// The same result object must come back while nothing has changed.
			assertSame(users, f.getUserService().find("t6s_co", new PageRequest()));
			f.getUserService().delete("t6s_co", "t6s_cu");
			assertEquals(0, f.getUserService().find("t6s_co", new PageRequest()).list().size());
			f.getOrgService().delete(null, "t6s_co");
		} finally {
			PmFixtures.remove(f, "t6s_co", new String[] { "t6s_cu" }, "t6s_co");
		}

		// The relation cache is one object until addRoleRelation rebuilds it, after which the new
		// child shows up under t6s_p.
		Object rel = relationCache.getRelationCache();
		assertSame(rel, relationCache.getRelationCache());
		rs.addRoleRelation(new RoleRelation("t6s_p", "t6s_k"));
		try {
			assertNotSame(rel, relationCache.getRelationCache());
			assertTrue(relationCache.getRelationCache().getChilds("t6s_p").contains("t6s_k"));
		} finally {
			rs.removeRelation("t6s_p", "t6s_k");
			rs.removeRelation("--", "t6s_k"); // the unlinked role was put back under the root
		}
	}
}
