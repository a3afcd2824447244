/*
 * Tests for extension permission plug-ins and data-level grants. range builds a datarange grant by
 * passing page-style JSON to the datarange plug-in, and the audit manager splits a mixed save so
 * that plain grants go to the permission service and datarange grants go to the plug-in.
 * DataPmService stores grants for each host and caches a per-user view, and each save replaces the
 * host's grants and clears that cache. The data checker merges org and user grants, takes away
 * denied items and turns expression items into filter clauses.
 */
package com.mellavex.eacl.permission;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.DataLevelPmChecker;
import com.mellavex.eacl.DataPermission;
import com.mellavex.eacl.DataPmService;
import com.mellavex.eacl.PmFactory;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.datalevelpm.DataLevelPmEntity;
import com.mellavex.eacl.datalevelpm.DatarangeExtendPmService;
import com.mellavex.eacl.login.EsLogin;
import com.mellavex.ecore.resource.ResourceId;

/** Extension permissions, data-level grants, the datarange operation and a user's data scope. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DataLevelPmTest {
	/**
	 * One org host and one user host; setup puts the user inside that org, so the user also reads
	 * the org's grants.
	 */
	private static final PmHost ORG = PmHost.createPmHost("t6d_o", AuthType.ORG.getType()),
			USER = PmHost.createPmHost("t6d_u", AuthType.USER.getType());
	@Autowired
	private UserOrgServiceFactory f;
	@Autowired
	private ExtendPmManager extendPms;
	@Autowired
	private PmAuditManager pmAudit;
	@Autowired
	private PmService ps;
	@Autowired
	private DataPmService dataPms;
	@Autowired
	private PmFactory pmFactory;

	@BeforeEach
	void addOrgAndUser() {
		PmFixtures.addOrg(f, "t6d_o", "--");
		PmFixtures.addUser(f, "t6d_u", "t6d_o", null);
	}

	@AfterEach
	void removeThem() {
		PmFixtures.remove(f, "t6d_o", new String[] { "t6d_u" }, "t6d_o");
	}

	/** A datarange grant built from the JSON the permission pages send. */
	private DataLevelPmEntity range(PmHost host, String dim, String item, boolean deny) {
		// "pmProperty" carries the item being granted and "deny" turns the grant into a denial of
		// that item.
		JSONObject json = new JSONObject().put("resourceid", dim).put("operation", "datarange").put("pmProperty", item)
				.put("authid", host.getAuthid()).put("authType", host.getAuthType()).put("deny", deny).put("moduleType", "EDIM")
				.put("resourceType", 1);
		return (DataLevelPmEntity) extendPms.getExpOperPermissionByOper("datarange").createPermission(json);
	}

	@Test
	void datarangeGrantsGoToTheirPlugInWhenSaved() {
		ExtendPmService plugIn = extendPms.getExpOperPermissionByOper("datarange");
		assertTrue(plugIn instanceof DatarangeExtendPmService);
		assertTrue(extendPms.getOperPermissionMap().containsKey("datarange"));
		// Only operations that have a plug-in are in the map, so an ordinary operation such as
		// view returns null.
		assertNull(extendPms.getExpOperPermissionByOper("view"));
		assertEquals(List.of("EACL_DATALEVELPM"), Arrays.asList(plugIn.getTablesName()));

		// The view grant is stored as a plain permission and the datarange grant is stored in the
		// plug-in's table, as the next two reads show.
		pmAudit.saveAuditPermission(List.of(PmFixtures.pm("EACL$16$token", "view", false), range(ORG, "EDIM$1$corp", "a", false)), ORG);
		List<String> plain = new ArrayList<>();
		ps.getPmSet(ORG).forEach(p -> plain.add(p.getResourceid()));
		assertEquals(List.of("EACL$16$token"), plain);
		List<? extends Permission> ranges = new ArrayList<>(plugIn.listPms(List.of(ORG)));
		assertEquals(1, ranges.size());
		assertEquals("a", ((DataLevelPmEntity) ranges.get(0)).getItemresid());
		plugIn.deleteExtPermission(ORG.getAuthType(), ORG.getAuthid());
		assertTrue(plugIn.listPms(List.of(ORG)).isEmpty());
	}

	@Test
	void storeReadAndCacheDataLevelGrants() {
		// The same item is saved twice, so listPm returns 3 rows while the per-resource view below
		// counts "a" once.
		dataPms.savePm(ORG, List.of(range(ORG, "EDIM$1$corp", "a", false), range(ORG, "EDIM$1$corp", "a", false),
				range(ORG, "EDIM$1$year", "2024", false)));
		assertEquals(3, dataPms.listPm(List.of(ORG)).size());
		assertEquals(3, dataPms.listPm("t6d_u").size(), "the user reads the grants of its org");
		var byRes = dataPms.listDataLevelPms("t6d_u");
		assertEquals(1, byRes.getPmByResId("EDIM$1$corp").size(), "the same item counts once");
		assertNull(byRes.getPmByResId("EDIM$1$none"));
		// The same object comes back on the second call, which shows the per-user view is cached.
		assertSame(byRes, dataPms.listDataLevelPms("t6d_u"));
		dataPms.savePm(ORG, List.of(range(ORG, "EDIM$1$year", "2025", false)));
		assertNull(dataPms.listDataLevelPms("t6d_u").getPmByResId("EDIM$1$corp"), "a save replaces the host's grants and the cache");
	}

	/**
	 * Maps each dimension to its set of items, so the comparisons do not depend on the order of
	 * dimensions or items.
	 */
	private static Map<String, Set<String>> dims(DataPermission dp) {
		Map<String, Set<String>> m = new HashMap<>();
		for (int i = 0; i < dp.getDimCount(); i++)
			m.put(dp.getDim(i), new HashSet<>(Arrays.asList(dp.getDimItems(i))));
		return m;
	}

	@Test
	void dataScopeOfAUser() throws Exception {
		dataPms.savePm(ORG, List.of(range(ORG, "EDIM$1$corp", "a", false), range(ORG, "EDIM$1$corp", "b", false),
				range(ORG, "EDIM$1$lvl", "3", false)));
		// The user denies "b", grants "=USER.orgid", which resolves to the user's own org t6d_o,
		// and grants an expression item that goes into the filter as (amount>0) and not into any
		// dimension.
		dataPms.savePm(USER, List.of(range(USER, "EDIM$1$corp", "b", true), range(USER, "EDIM$1$org", "=USER.orgid", false),
				range(USER, "EDIM$1$lvl", "5", false), range(USER, "EDIM$1$amt", "EBI$6$=amount>0", false)));
		DataLevelPmChecker checker = pmFactory.getDataPmChecker(EsLogin.makeUserLogin("t6d_u"));
		// Each call builds a new checker, so the checker is not kept per login.
		assertNotSame(checker, pmFactory.getDataPmChecker(EsLogin.makeUserLogin("t6d_u")));

		DataPermission dp = checker.getDataLevelPermission("t6d_u", null);
		// corp is {a, b} from the org less the denied b, giving {a}, and lvl joins the org's 3
		// with the user's 5.
		assertEquals(Map.of("corp", Set.of("a"), "org", Set.of("t6d_o"), "lvl", Set.of("3", "5")), dims(dp), "org and own grants, less the deny");
		assertTrue(dp.getFilter().contains("(corp in ('a')) and ") && dp.getFilter().endsWith(" and (amount>0)"), dp.getFilter());
		assertEquals(5, dp.getDataLevelMaxLevel());
		Set<String> items = new HashSet<>();
		for (ResourceId r : dp.getDataLevelItemResIds())
			items.add(r.getId());
		assertEquals(Set.of("a", "t6d_o", "3", "5"), items);

		DataPermission self = checker.getSelfDataLevelPermission("t6d_u");
		assertEquals(Map.of("org", Set.of("t6d_o"), "lvl", Set.of("5")), dims(self), "own grants only");
		// Asked for the org alone, the checker returns only the org's grants, including "b"
		// because the user's deny does not apply.
		assertEquals(Map.of("corp", Set.of("a", "b"), "lvl", Set.of("3")), dims(checker.getDataLevelPermission(null, "t6d_o")));
		dataPms.savePm(USER, List.of(range(USER, "EDIM$1$corp", "a", true), range(USER, "EDIM$1$corp", "b", true)));
		// When every granted item of a dimension is denied, the filter holds (1=0), a condition
		// that matches no row.
		assertTrue(checker.getDataLevelPermission("t6d_u", null).getFilter().contains("(1=0)"), "every granted item denied: none");
	}
}
