/*
 * Checks the org service from UserOrgServiceFactory: adding, finding, searching, changing, locking
 * and deleting orgs, the tree rules, the 20-org licence, and the default-value formulas of new
 * orgs and users. Each test adds orgs through org(), which records their ids. After each test they
 * are unlocked and deleted in reverse order of creation. Refusals are checked with refused(),
 * which expects a RuntimeException whose message contains the given text.
 */
package com.mellavex.eacl.userorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.exp.ExpOrgFuncs;
import com.mellavex.eacl.org.OrgConditionParams;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.OrgProperty;
import com.mellavex.eacl.user.UserProperty;
import com.mellavex.ecore.repository.Condition;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.util.exp.Expression;

/** The org service as UserOrgServiceFactory hands it out, with the default-value formulas on orgs and users. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OrgServiceTest {
	@Autowired
	private UserOrgServiceFactory factory;
	private OrgService os;
	/**
	 * Ids of every org a test added, in creation order, so that cleanup can delete children before
	 * their parents.
	 */
	private final List<String> orgs = new ArrayList<>();

	@BeforeEach
	void service() {
		os = factory.getOrgService();
	}

	@AfterEach
	void cleanUp() {
		// Reversing puts children before their parents, since an org with child orgs cannot be
		// deleted.
		Collections.reverse(orgs);
		os.unlockOrgs(new OrgContext(), orgs.toArray(new String[0]), 1);
		// An org is deleted only if it still exists, because some tests delete their own orgs.
		for (String id : orgs)
			if (os.query(new OrgContext(), id, false) != null)
				os.delete(new OrgContext(), id);
	}

	private Org org(String id, String parent, boolean isjc) {
		Org o = new Org();
		o.setOrgid(id);
		o.setCaption("Org " + id);
		o.setParentId(parent);
		o.setIsjc(isjc);
		o.setEnabled(true);
		os.add(o);
		// The id is recorded only once add has succeeded, so refused adds leave nothing to clean
		// up.
		orgs.add(id);
		return o;
	}

	@Test
	void orgServiceAddFindSearchModifyLockDelete() {
		org("t5o_a", "--", false);
		org("t5o_b", "t5o_a", false);
		org("t5o_c", "t5o_b", true);
		Org c = os.query(new OrgContext(), "t5o_c", true);
		// t5o_a is a root under --, so t5o_c, two levels below it, has level 2, and the second
		// entry of its upids is its parent t5o_b.
		assertEquals(2, c.getLevel());
		assertEquals("t5o_b", c.getUpids()[1]);
		assertTrue(os.findRootOrgs(new OrgContext(), new PageRequest()).list().stream().anyMatch(o -> o.getOrgid().equals("t5o_a")));
		// Without recursion only the direct child t5o_b counts; with recursion t5o_c counts too,
		// giving 2. The paged request after this returns just one of the two.
		assertEquals(1, os.findOrgs(new OrgContext(), "t5o_a", false, new PageRequest()).getTotalCount());
		assertEquals(2, os.findOrgs(new OrgContext(), "t5o_a", true, new PageRequest()).getTotalCount());
		assertEquals(1, os.findOrgs(new OrgContext(), "t5o_a", true, new PageRequest(1, 1)).list().size());
		assertEquals("t5o_c", os.search("t5o_c", new OrgContext(), new PageRequest()).list().get(0).getOrgid());
		OrgConditionParams p = new OrgConditionParams();
		// A caption condition listing two values matches both orgs, giving 2 results.
		p.addCondition(new Condition("caption", false, 7, new String[] { "Org t5o_a", "Org t5o_b" }));
		assertEquals(2, os.search(p, new OrgContext(), new PageRequest()).getTotalCount());

		// A clone of the queried org is renamed and passed to modify, and the new caption is read
		// back through a fresh query.
		Org b = os.query(new OrgContext(), "t5o_b", true).clone();
		b.setCaption("Renamed");
		os.modify(b);
		assertEquals("Renamed", os.query(new OrgContext(), "t5o_b", true).getCaption());

		// Locking t5o_a also marks its grandchild t5o_c as locked, and deleting t5o_c is refused
		// until the unlock.
		os.lockOrgs(new OrgContext(), new String[] { "t5o_a" }, 3);
		assertTrue(os.query(new OrgContext(), "t5o_c", true).isLocked());
		refused("被锁定", () -> os.delete(new OrgContext(), "t5o_c"));
		os.unlockOrgs(new OrgContext(), new String[] { "t5o_a" }, 3);
		os.delete(new OrgContext(), "t5o_c");
		assertNull(os.query(new OrgContext(), "t5o_c", false));
		// Once t5o_c is deleted, t5o_b has no children.
		assertEquals(0, os.findOrgs(new OrgContext(), "t5o_b", false, new PageRequest()).getTotalCount());
	}

	@Test
	void theLicenceRefusesThe21stOrg() {
		long count = os.findAll(new OrgContext(), new PageRequest()).getTotalCount();
		// Existing orgs count toward the licence, so only enough orgs are added to reach 20. With
		// 17 already present, the loop adds three.
		for (long i = count; i < 20; i++)
			org("t5o_l" + i, "--", false);
		refused("最大机构数:20", () -> org("t5o_over", "--", false));
		assertNull(os.query(new OrgContext(), "t5o_over", false));
	}

	private static void refused(String text, Executable call) {
		// Returns the thrown exception so that its message can be checked for the expected text.
		RuntimeException e = assertThrows(RuntimeException.class, call);
		assertTrue(e.getMessage().contains(text), e.getMessage());
	}

	@Test
	void theTreeRulesRefuseBadParentsAndDeletes() {
		org("t5o_p", "--", false);
		org("t5o_mid", "t5o_p", false);
		org("t5o_leaf", "t5o_mid", true);
		// Refused in turn: a taken id, a child under a basic-level (isjc) org, a parent that does
		// not exist, moving an org under its own child, and making an org with children a
		// basic-level org.
		refused("已存在", () -> org("t5o_p", "--", false));
		refused("基层机构, 不允许", () -> org("t5o_x", "t5o_leaf", false));
		refused("未找到上级机构", () -> org("t5o_y", "t5o_none", false));
		Org p = os.query(new OrgContext(), "t5o_p", true).clone();
		p.setParentId("t5o_mid");
		refused("子机构不能设置为上级机构", () -> os.modify(p));
		p.setParentId("--");
		p.setIsjc(true);
		refused("无法将其修改为基层机构", () -> os.modify(p));
		// An org with child orgs cannot be deleted.
		refused("含有子机构", () -> os.delete(new OrgContext(), "t5o_p"));

		UserService us = factory.getUserService();
		User u = new User();
		u.setUserid("t5o_u");
		u.setOrgid("t5o_leaf");
		u.setCaption("User");
		// The user sits on the leaf org, so deleting that org is refused for holding users.
		us.add(u);
		try {
			refused("含有用户", () -> os.delete(new OrgContext(), "t5o_leaf"));
		} finally {
			// The user is removed by org id and user id even when the check fails, so cleanup can
			// then delete t5o_leaf.
			us.delete("t5o_leaf", "t5o_u");
		}
	}

	@Test
	void defaultValueFormulasFillANewOrgAndUser() {
		OrgProperty tel = os.getEntityInfo().getProperty("tel");
		UserProperty email = factory.getUserService().getEntityInfo().getProperty("email");
		org("t5o_p", "--", false);
		// The expressions are set on the property objects the services hand out, and the finally
		// block resets them to null so later tests see no defaults.
		tel.setDefaultValue(new Expression("'Tel of '+ORG.parent.caption"));// the parent and the user's org are looked up
		email.setDefaultValue(new Expression("USER.org.caption+'@example.org'"));
		try {
			// The org formula reads the caption of t5o_p's parent org and the user formula the
			// caption of t5o_p itself, both giving Org t5o_p.
			assertEquals("Tel of Org t5o_p", ExpOrgFuncs.initOrg("t5o_p", new OrgContext()).getTel());
			assertEquals("Org t5o_p@example.org", ExpOrgFuncs.initUser("t5o_p", new OrgContext()).getEmail());
		} finally {
			tel.setDefaultValue(null);
			email.setDefaultValue(null);
		}
	}
}
