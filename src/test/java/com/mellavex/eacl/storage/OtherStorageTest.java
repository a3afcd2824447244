/*
 * Exercises several small repositories against the application's database. Each test creates rows
 * with a "t3_" prefix, reads them back through the repository's own query methods and then removes
 * them. The first test chains free-access bindings, per-user settings and login password states
 * for one user id. The second pages and counts apply-and-audit rows under conditions and sorts.
 * The third covers mobiles, user-agent records and the browser and operating-system lookup tables,
 * all injected by Spring from the full application context.
 */
package com.mellavex.eacl.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.agent.BrowserRepository;
import com.mellavex.eacl.agent.OSystemRepository;
import com.mellavex.eacl.agent.UserAgentInfo;
import com.mellavex.eacl.agent.UserAgentRepository;
import com.mellavex.eacl.applyandaudit.PermissionApplyAndAuditEntity;
import com.mellavex.eacl.applyandaudit.PermissionApplyAndAuditRepository;
import com.mellavex.eacl.freeaccess.FreeAccessReporsitory;
import com.mellavex.eacl.freeaccess.FreeAccessUserEntity;
import com.mellavex.eacl.login.settings.UserSetBean;
import com.mellavex.eacl.login.settings.UserSettingRepository;
import com.mellavex.eacl.mobile.MobileEntity;
import com.mellavex.eacl.mobile.MobileRepository;
import com.mellavex.eacl.user.usersecurity.LoginPwdState;
import com.mellavex.eacl.user.usersecurity.LoginPwdStateRepository;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.Sort;
import com.mellavex.util.exp.Expression;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;

/** Free access, user settings, password state, apply-and-audit, mobiles and user agents through their repositories. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OtherStorageTest {
	@Autowired
	private FreeAccessReporsitory free;
	@Autowired
	private UserSettingRepository settings;
	@Autowired
	private LoginPwdStateRepository pwdStates;
	@Autowired
	private PermissionApplyAndAuditRepository applies;
	@Autowired
	private MobileRepository mobiles;
	@Autowired
	private UserAgentRepository agents;
	@Autowired
	private BrowserRepository browsers;
	@Autowired
	private OSystemRepository systems;

	@Test
	void freeAccessSettingsAndPasswordState() {
		// One free-access binding for user "t3_u" with a single IP; the save after add must change
		// the row that find later returns by id.
		FreeAccessUserEntity f = new FreeAccessUserEntity("t3_f1", "t3_u", "10.0.0.1");
		f.setBindTime(Calendar.getInstance());
		free.add(f);
		f.setIps("10.0.0.1,10.0.0.2");
		free.save(f);
		assertEquals("10.0.0.1,10.0.0.2", free.find("t3_f1").getIps());
		assertNotNull(free.find("t3_f1").getBindTime());
		assertTrue(free.findAll(new PageRequest(0, 20)).list().stream().anyMatch(x -> x.getId().equals("t3_f1")));
		// Removal goes by user id through a placeholder condition, so the null find by row id
		// afterwards proves the condition matched the row.
		free.removeAll(new Expression("userId=?"), "t3_u");
		assertNull(free.find("t3_f1"));

		UserSetBean theme = new UserSetBean("t3_u", "theme", "blue"), portal = new UserSetBean("t3_u", "portalurl", "t3_portal");
		settings.add(theme);
		settings.add(portal);
		theme.setValue("red");
		settings.save(theme);
		// The user's settings are filtered to the "theme" key, whose value must be "red", showing
		// that save overwrote the value given at add.
		assertEquals("red", settings.queryUserSet("t3_u").stream().filter(s -> s.getKey().equals("theme")).findFirst().get().getValue());
		// Looks up by key and value, finding the one user whose portalurl setting is "t3_portal".
		assertEquals(1, settings.getUsersByValue("portalurl", "t3_portal").size());
		// The portal setting goes through a condition with a literal key, the theme setting
		// through the entity, so both removal paths run before the list must be empty.
		settings.removeAll(new Expression("key = 'portalurl' and value = ?"), "t3_portal");
		settings.remove(theme);
		assertTrue(settings.queryUserSet("t3_u").isEmpty());

		// Two calls for the same user: find returns the later PWDCHANGE state, so the second call
		// changed the stored state.
		pwdStates.modifyOrAdd(new LoginPwdState("t3_u", LoginPwdState.NOLOGIN));
		pwdStates.modifyOrAdd(new LoginPwdState("t3_u", LoginPwdState.PWDCHANGE));
		assertEquals(LoginPwdState.PWDCHANGE, pwdStates.find("t3_u").getState());
		// remove reports true for an existing row, and the null find afterwards confirms the
		// deletion.
		assertTrue(pwdStates.remove("t3_u"));
		assertNull(pwdStates.find("t3_u"));
	}

	@Test
	void appliesArePagedNewestFirstAndCounted() {
		// Three requests share applier and auditor, with creation times one, two and three seconds
		// ahead of now, which fixes the date order: ap3 newest, ap1 oldest.
		for (int i = 1; i <= 3; i++) {
			PermissionApplyAndAuditEntity a = new PermissionApplyAndAuditEntity();
			a.setId("t3_ap" + i);
			a.setApplyUser("t3_applier");
			a.setAuditUser("t3_auditor");
			a.setResid("EACL$2$t3");
			a.setResOper("view");
			a.setState(PermissionApplyAndAuditEntity.WAIT_AUDIT);
			a.setCreateDate(new Date(System.currentTimeMillis() + i * 1000L));
			applies.add(a);
		}
		try {
			// Page 0 of size 2, newest first, so this page holds ap3 then ap2 and ap1 falls to the
			// next page.
			PageRequest page = new PageRequest(0, 2).addSort(Sort.create().addOrder("createDate", Sort.Direction.DESC));
			assertEquals(List.of("t3_ap3", "t3_ap2"), applies.findAll(page, new Expression("applyUser = ?"), "t3_applier").list().stream()
					.map(PermissionApplyAndAuditEntity::getId).collect(Collectors.toList()));
			assertEquals(3, applies.count(new Expression("auditUser = ?"), "t3_auditor"));
			PermissionApplyAndAuditEntity a = applies.find("t3_ap1");
			a.setState(PermissionApplyAndAuditEntity.AUDIT_YES);
			// Only the state column is written, named in the save call.
			applies.save(a, "state");
			// With a null page request the total counts every match; only ap1 had its state
			// changed, and it is the one row expected to match state value 1.
			assertEquals(1, applies.findAll(null, new Expression("resid = ? and applyUser = ? and resOper = ? and state = ?"),
					"EACL$2$t3", "t3_applier", "view", 1).getTotalCount());
		} finally {
			// Cleanup sits in finally so a failed assertion leaves no rows behind; the count after
			// it checks that all three are gone.
			for (int i = 1; i <= 3; i++)
				applies.remove("t3_ap" + i);
		}
		assertEquals(0, applies.count(new Expression("applyUser = ?"), "t3_applier"));
	}

	@Test
	void mobilesAndUserAgents() {
		MobileEntity m = new MobileEntity();
		m.setId("t3_m1");
		m.setMobileId("t3_phone");
		m.setBrand("t3brand");
		mobiles.add(m);
		// The mobile is found by its mobileId column rather than its row id, with no page request.
		assertEquals("t3brand", mobiles.findAll(null, new Expression("mobileId=?"), "t3_phone").list().get(0).getBrand());
		mobiles.remove("t3_m1");

		UserAgentInfo ua = new UserAgentInfo();
		ua.setSessionId("t3_session");
		ua.setBrowserId(String.valueOf(Browser.FIREFOX.getId()));
		ua.setOsId(String.valueOf(OperatingSystem.LINUX.getId()));
		ua.setDate(new Date());
		ua.setIp("127.0.0.1");
		// The record goes in through flush as a one-element list, keyed by its session id, which
		// find uses below.
		agents.flush(new ArrayList<>(List.of(ua)));
		try {
			ua.setBrowseWidth(800);
			ua.setBrowseHeight(600);
			// Only width and height are written; the ip check that follows shows that unnamed
			// columns keep their flushed values.
			agents.save(ua, "browseWidth", "browseHeight");
			assertEquals(600, agents.find("t3_session").getBrowseHeight());
			assertEquals("127.0.0.1", agents.find("t3_session").getIp());
			// the lookup tables are filled at start from the agent library's enums
			assertEquals(Browser.values().length, browsers.count());
			assertEquals("Firefox", browsers.find(String.valueOf(Browser.FIREFOX.getId())).getName());
			assertEquals(OperatingSystem.values().length, systems.count());
			assertEquals(OperatingSystem.LINUX.getName(), systems.find(String.valueOf(OperatingSystem.LINUX.getId())).getName());
		} finally {
			// The session row is removed even when an assertion fails.
			agents.remove("t3_session");
		}
	}
}
