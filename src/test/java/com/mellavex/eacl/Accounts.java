package com.mellavex.eacl;

import com.mellavex.eacl.org.OrgContext;
import com.mellavex.util.StrFunc;

import java.util.Calendar;

/** Test accounts: a root org and users in it, added and removed through the services the program wires. */
public final class Accounts {
	private Accounts() {
	}

	/** Adds a root org with these users in it, each with its encrypted userid as password. */
	public static void addOrg(UserOrgServiceFactory f, String orgid, String... userids) {
		f.getOrgService().add(new Org(orgid, orgid, "--", false, true, null, null, null, null, null, Calendar.getInstance()));
		for (String userid : userids)
			addUser(f, orgid, userid, StrFunc.encryptPassword(userid));
	}

	/** Adds an enabled user with password pw, handed to the service as given. */
	public static void addUser(UserOrgServiceFactory f, String orgid, String userid, String pw) {
		User u = new User(userid, userid, orgid, pw, true, null, null, null, null, null);
		u.setOrgcaption(orgid);
		f.getUserService().add(u);
	}

	/** Adds a user with pw stored encrypted, created now, its password last changed lastPwdDaysAgo days ago. */
	public static void addUser(UserOrgServiceFactory f, String orgid, String userid, String pw, boolean enabled, int lastPwdDaysAgo) {
		Calendar now = Calendar.getInstance(), pwdTime = Calendar.getInstance();
		pwdTime.add(Calendar.DATE, -lastPwdDaysAgo);
		f.getUserService().add(new User(userid, userid, orgid, StrFunc.encryptPassword(pw), enabled, null, null, now, pwdTime, null));
	}

	/** Removes those of the users that exist. */
	public static void removeUsers(UserOrgServiceFactory f, String orgid, String... userids) {
		for (String userid : userids)
			if (f.getUserService().query(userid, false) != null)
				f.getUserService().delete(orgid, userid);
	}

	/** Removes the users, then the org. */
	public static void remove(UserOrgServiceFactory f, String orgid, String... userids) {
		removeUsers(f, orgid, userids);
		f.getOrgService().delete(new OrgContext(), orgid);
	}
}
