/*
 * Runs the access-request flow over HTTP. An asker applies for view and edit on a role owned by
 * another user, the owner audits, and pmcheck shows what was granted. setUp creates a fresh org
 * with both users and the role for each test. tearDown then removes the asker's requests, clears
 * the asker's rights through admin, removes the role, clears the permission cache and deletes the
 * accounts. This keeps grants and cached rights from leaking into the next test. WebClient.ok
 * returns the body as a string; call returns the full response for status checks.
 */
package com.mellavex.eacl.web.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellavex.eacl.Accounts;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebClient;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** Access requests: a user asks for access to a role the other user owns; the owner approves one request and rejects another. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplyAuditWebTest {
	/**
	 * RID is the role's resource id as requests and pmcheck name it; the role itself is stored
	 * with the plain id t9a_r.
	 */
	private static final String AA = "/eacl/applyandaudit?action=", RID = "EACL$4$t9a_r";
	@LocalServerPort
	private int port;
	@Autowired
	private UserOrgServiceFactory uo;
	@Autowired
	private RoleService roles;
	@Autowired
	private PmService pms;
	/**
	 * Rebuilt in every setUp because the accounts are recreated each time.
	 */
	private WebClient admin, owner, asker;

	@BeforeEach
	void setUp() {
		Accounts.addOrg(uo, "t9a_o", "t9a_own", "t9a_ask");
		Role r = new Role();
		r.setId("t9a_r");
		r.setName("t9a role");
		r.setOwnerid("t9a_own");
		roles.add(r);
		admin = new WebClient(port, "admin", "admin");
		owner = new WebClient(port, "t9a_own", "t9a_own");
		asker = new WebClient(port, "t9a_ask", "t9a_ask");
	}

	@AfterEach
	void tearDown() {
		// Builds a comma-separated id list with a trailing comma. remove is sent only when there
		// is at least one id, since empty ids gives 500 (see deleteRequests).
		String ids = "";
		for (Object o : list(asker, "queryMyApply", "myApplyList"))
			ids += ((JSONObject) o).getString("id") + ",";
		if (!ids.isEmpty())
			asker.ok(AA + "remove&ids=" + ids);
		// Saving an empty list as the asker's rights drops any view right that an approval
		// granted.
		admin.ok("/eacl/permission?action=savepms&authtype=0&authid=t9a_ask", "content", "[]");
		roles.remove("t9a_r");
		// Cleared after rights and role change, so the next test's checks do not read cached
		// grants.
		pms.removeCache();
		Accounts.remove(uo, "t9a_o", "t9a_own", "t9a_ask");
	}

	private static JSONArray list(WebClient w, String action, String key) {
		return new JSONObject(w.ok(AA + action)).getJSONArray(key);
	}

	private void apply(String oper) {
		// The path sent here comes back as resPath in the owner's audit list, and the caption as
		// entityCaption.
		asker.ok(AA + "apply", "resid", RID, "oper", oper, "name", "t9a_r", "caption", "t9a role", "path", "/roles/t9a_r");
	}

	/** The id of the asker's request for oper. */
	private String request(String oper) {
		// Matches on resOper and throws AssertionError if the asker has no such request.
		for (Object o : list(asker, "queryMyApply", "myApplyList"))
			if (oper.equals(((JSONObject) o).getString("resOper")))
				return ((JSONObject) o).getString("id");
		throw new AssertionError("no request for " + oper);
	}

	@Test
	void requestPages() {
		assertTrue(asker.ok("/eacl/applyandaudit").contains("isAdmin: false"));
		assertTrue(admin.ok("/eacl/applyandaudit").contains("isAdmin: true"));
		assertTrue(asker.ok(AA + "toApply").contains("action=queryMyApply"));
		assertTrue(owner.ok(AA + "toAudit").contains("action=queryMyAudit"));
	}

	@Test
	void requestAccess() {
		apply("view");
		apply("edit");
		JSONArray mine = list(asker, "queryMyApply", "myApplyList");
		assertEquals(2, mine.length());
		// The role's owner becomes the auditor, and state 0 marks a request not yet decided.
		assertEquals("t9a_own", mine.getJSONObject(0).getString("auditUser"));
		assertEquals(0, mine.getJSONObject(1).getInt("state"));
		// A repeated request is answered with a message in the body, not an error; an empty
		// resource id gives 500. Neither adds to the list of 2.
		assertTrue(asker.call(AA + "apply", "resid", RID, "oper", "view").body().contains("您已经申请过该资源的权限"));
		assertEquals(500, asker.call(AA + "apply", "resid", "", "oper", "view").statusCode());
		assertEquals(2, list(asker, "queryMyApply", "myApplyList").length());
	}

	@Test
	void approveOneRejectAnother() {
		apply("view");
		apply("edit");
		String check = "/eacl/pmcheck?action=check&rid=" + RID + "&oper=view,edit";
		// check answers one boolean per operation, comma-joined, in the order asked.
		assertEquals("false,false", asker.ok(check));
		owner.ok(AA + "audit&isGrant=true&ids=" + request("view"));
		owner.ok(AA + "audit&isGrant=false&ids=" + request("edit"));
		assertEquals("true,false", asker.ok(check));
		// The asker approving its own request changes nothing.
		asker.ok(AA + "audit&isGrant=true&ids=" + request("edit"));
		assertEquals("true,false", asker.ok(check), "only the auditor approves");
		// The asker has view on EACL$4$-- without any request.
		assertEquals("true", asker.ok("/eacl/pmcheck?action=check&rid=EACL$4$--&oper=view"));
		assertEquals(500, owner.call(AA + "audit&isGrant=true&ids=").statusCode());
	}

	@Test
	void myRequests() {
		apply("view");
		apply("edit");
		owner.ok(AA + "audit&isGrant=false&ids=" + request("edit"));
		// pageSize=1 with an ascending sort on resOper returns edit before view, while totalCount
		// still counts both. The rejected request shows state -1.
		JSONObject page = new JSONObject(asker.ok(AA + "queryMyApply&pageSize=1", "sort", "[{\"field\":\"resOper\",\"direction\":\"ASC\"}]"));
		assertEquals(2, page.getInt("totalCount"));
		assertEquals(1, page.getJSONArray("myApplyList").length());
		assertEquals("edit", page.getJSONArray("myApplyList").getJSONObject(0).getString("resOper"));
		assertEquals(-1, page.getJSONArray("myApplyList").getJSONObject(0).getInt("state"));
		// The owner made no requests, so its own list is empty.
		assertEquals(0, list(owner, "queryMyApply", "myApplyList").length());
	}

	@Test
	void requestsWaitingForMe() {
		apply("view");
		apply("edit");
		JSONArray waiting = list(owner, "queryMyAudit", "myAuditList");
		assertEquals(2, waiting.length());
		assertEquals("t9a_ask", waiting.getJSONObject(0).getString("applyUser"));
		assertEquals("/roles/t9a_r", waiting.getJSONObject(1).getString("resPath"));
		assertEquals("t9a role", list(asker, "queryMyApply", "myApplyList").getJSONObject(0).getString("entityCaption"));
		// Search ignores case and reaches the caption. 9A_R matches t9a_r in both rows, and "A RO"
		// (space URL-encoded) matches the caption "t9a role"; zzz matches nothing.
		assertEquals(2, list(owner, "queryMyAudit&searchTxt=9A_R", "myAuditList").length());
		assertEquals("t9a_r", list(owner, "queryMyAudit&searchTxt=A%20RO", "myAuditList").getJSONObject(0).getString("entityName"));
		assertEquals(0, list(owner, "queryMyAudit&searchTxt=zzz", "myAuditList").length());
		// The asker has nothing to audit.
		assertEquals(0, list(asker, "queryMyAudit", "myAuditList").length());
	}

	@Test
	void deleteRequests() {
		apply("view");
		apply("edit");
		// Removing both requests also clears them from the owner's audit list.
		asker.ok(AA + "remove&ids=" + request("view") + "," + request("edit"));
		assertEquals(0, list(asker, "queryMyApply", "myApplyList").length());
		assertEquals(0, list(owner, "queryMyAudit", "myAuditList").length());
		assertEquals(500, asker.call(AA + "remove&ids=").statusCode());
	}
}
