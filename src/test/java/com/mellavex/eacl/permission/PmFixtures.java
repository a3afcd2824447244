package com.mellavex.eacl.permission;

import java.util.function.BooleanSupplier;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;

/** Shared bits of the role and permission tests: grants, test orgs and users, waiting for background work. */
final class PmFixtures {
	private PmFixtures() {
	}

	/** A grant of op on res (area SELF) as the permission pages build it; the host is set when saved. */
	static Permission pm(String res, String op, boolean deny) {
		ResourceId r = ResourceUtil.getStrResId(res);
		Permission p = new Permission(res, op, null, 0, "admin");
		p.setModuleType(r.getModuleId());
		p.setResourceType(r.getType());
		p.setDeny(deny);
		return p;
	}

	static Permission pm(String res, String op, int area) {
		Permission p = pm(res, op, false);
		p.setOperarea(area);
		return p;
	}

	static void addOrg(UserOrgServiceFactory f, String id, String parent) {
		f.getOrgService().add(new Org(id, id.toUpperCase(), parent, false, true, null, null, null, null, null, null));
	}

	static void addUser(UserOrgServiceFactory f, String id, String org, String email) {
		f.getUserService().add(new User(id, id.toUpperCase(), org, "x", true, email, null, null, null, null));
	}

	/** Removes users then orgs (children first), ignoring ones already gone. */
	static void remove(UserOrgServiceFactory f, String org, String[] users, String... orgs) {
		for (String u : users)
			f.getUserService().delete(org, u);
		for (String o : orgs)
			if (f.getOrgService().query(null, o, false) != null)
				f.getOrgService().delete(null, o);
	}

	static boolean await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		return cond.getAsBoolean();
	}
}
