/*
 * Covers permission auditing: with the auditpermission switch on, saves through the permission
 * pages are held as pending until an admin approves or refuses them at /eacl/auditpm. setUp stores
 * one token grant for the user while auditing is off, so that grant applies at once. It then turns
 * auditing on and saves a larger list for the user and one for the org, and both stay pending. The
 * check helper therefore answers true,false,false until an audit is approved.
 */
package com.mellavex.eacl.web.role;

import static com.mellavex.eacl.web.role.PermissionWebTest.pm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebClient;
import com.mellavex.eacl.role.SecurityConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** With auditpermission on, saved permission changes wait for /eacl/auditpm. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PmAuditWebTest {
	/**
	 * Audit command prefix; tests append the command and the grantee.
	 */
	private static final String AU = "/eacl/auditpm?cmd=";
	@LocalServerPort
	private int port;
	@Autowired
	private UserOrgServiceFactory uo;
	@Autowired
	private SecurityConfig config;
	@Autowired
	private PmService pms;
	private WebClient admin, user;

	@BeforeEach
	void setUp() {
		Accounts.addOrg(uo, "t9m_o", "t9m_u");
		admin = new WebClient(port, "admin", "admin");
		user = new WebClient(port, "t9m_u", "t9m_u");
		admin.ok("/eacl/permission?action=savepms&authtype=0&authid=t9m_u", "content", "[" + pm(0, "t9m_u", "EACL$16$token", "view") + "]");
		// Saves after this point are queued for audit; only the first save above has taken effect.
		config.setAuditpermission(true);
		admin.ok("/eacl/permission?action=savepms&authtype=0&authid=t9m_u", "content",
				"[" + pm(0, "t9m_u", "EACL$16$token", "view") + "," + pm(0, "t9m_u", "EACL$16$rolemgr", "view") + "]");
		admin.ok("/eacl/permission?action=savepms&authtype=2&authid=t9m_o", "content", "[" + pm(2, "t9m_o", "EACL$16$freeaccess", "view") + "]");
	}

	@AfterEach
	void tearDown() {
		// Pending changes are refused first, and the finally block turns auditing off even if a
		// refusal fails, so the shared config bean does not keep the switch on.
		try {
			for (String h : new String[] { "t9m_u&authtype=0", "t9m_o&authtype=2" })
				admin.ok(AU + "refuseaudit&authid=" + h);
		} finally {
			config.setAuditpermission(false);
		}
		// With auditing off, these empty saves apply directly and clear both grantees' grants.
		for (String h : new String[] { "0&authid=t9m_u", "2&authid=t9m_o" })
			admin.ok("/eacl/permission?action=savepms&authtype=" + h, "content", "[]");
		pms.removeCache();
		Accounts.remove(uo, "t9m_o", "t9m_u");
	}

	private String check() {
		// Asks for view on token, rolemgr and freeaccess, answered in that order.
		return user.ok("/eacl/pmcheck?action=check&rid=EACL$16$token,EACL$16$rolemgr,EACL$16$freeaccess&oper=view,view,view");
	}

	@Test
	void auditPage() {
		assertTrue(admin.ok("/eacl/auditpm").contains("<h1>权限审核</h1>"));
		assertEquals(500, user.call("/eacl/auditpm").statusCode());
	}

	@Test
	void pendingGrantees() {
		String hosts = admin.ok(AU + "listaudits");
		// Both pending grantees are listed as authType and authid pairs.
		assertTrue(hosts.contains("{\"authType\":0,\"authid\":\"t9m_u\"}") && hosts.contains("{\"authType\":2,\"authid\":\"t9m_o\"}"), hosts);
		assertEquals("true,false,false", check());
	}

	@Test
	void compareWithCurrent() {
		// The comparison returns added, keeped and removed as strings holding JSON arrays of
		// captions; rolemgr is new and token is already held.
		JSONObject u = new JSONObject(admin.ok(AU + "compareaudit&authid=t9m_u&authtype=0"));
		assertEquals("[\"查看：rolemgr\"]", u.getString("added"));
		assertEquals("[\"查看：token\"]", u.getString("keeped"));
		assertEquals("[]", u.getString("removed"));
		assertEquals("[\"查看：freeaccess\"]", new JSONObject(admin.ok(AU + "compareaudit&authid=t9m_o&authtype=2")).getString("added"));
		// An empty authid gives three empty lists.
		assertEquals("{\"keeped\":\"[]\",\"removed\":\"[]\",\"added\":\"[]\"}", admin.ok(AU + "compareaudit&authid=&authtype=0"));
	}

	@Test
	void approve() {
		// Only the admin can approve; after both approvals every check is true and nothing is
		// pending.
		assertEquals(500, user.call(AU + "audit&authid=t9m_u&authtype=0").statusCode());
		assertEquals("auditsuccess", admin.ok(AU + "audit&authid=t9m_u&authtype=0"));
		assertEquals("auditsuccess", admin.ok(AU + "audit&authid=t9m_o&authtype=2"));
		assertEquals("true,true,true", check());
		assertEquals("[]", admin.ok(AU + "listaudits"));
		// Approving with an empty authid still reports success.
		assertEquals("auditsuccess", admin.ok(AU + "audit&authid=&authtype=0"));
	}

	@Test
	void refuse() {
		assertEquals(500, user.call(AU + "refuseaudit&authid=t9m_u&authtype=0").statusCode());
		assertEquals("refusesuccess", admin.ok(AU + "refuseaudit&authid=t9m_u&authtype=0"));
		assertEquals("refusesuccess", admin.ok(AU + "refuseaudit&authid=t9m_o&authtype=2"));
		// Refusing discards the pending lists and leaves the grant applied before auditing
		// unchanged.
		assertEquals("true,false,false", check());
		assertEquals(new JSONArray().toString(), admin.ok(AU + "listaudits"));
	}

	@Test
	void withAuditOnRoleAssignmentWaitsToo() {
		// Assigning the user to the ALLUSER role by resource also goes into the user's pending
		// list and is not yet visible through getPmByRes.
		admin.ok("/eacl/authpm?action=savePmByRes&rid=EACL$4$ALLUSER", "pms", "[" + pm(0, "t9m_u", "EACL$4$ALLUSER", "owner") + "]");
		assertTrue(new JSONObject(admin.ok(AU + "compareaudit&authid=t9m_u&authtype=0")).getString("added").contains("所有用户"));
		assertEquals("{}", admin.ok("/eacl/authpm?action=getPmByRes&rid=EACL$4$ALLUSER&authType=0"));
	}
}
