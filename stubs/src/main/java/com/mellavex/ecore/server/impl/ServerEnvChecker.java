// Stand-in for the platform's licence: answers as a server with no licence installed.
package com.mellavex.ecore.server.impl;

import java.util.Calendar;

import org.springframework.stereotype.Component;

import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.util.i18n.I18N;

/**
 * No licence is installed: not registered, no UKey, no paid module, 20 users and 20 orgs, and the
 * licence ends on the day the server started. Nothing changes these answers.
 */
@Component
public final class ServerEnvChecker implements ServerChecker {
	private static final int USER_LIMIT = 20;
	private static final int ORG_LIMIT = 20;
	private static final LicenceProperty UNLICENSED = new LicenceProperty(null, new ProVal(false));
	private final long startDay;

	public ServerEnvChecker() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		startDay = c.getTimeInMillis();
	}

	public boolean isRegistered() {
		return false;
	}

	public String getAuthorizerName() {
		return "";
	}

	public String getStandard() {
		return I18N.getString("com.mellavex.ecore.server.serverchecker.unregistered", "未注册版");
	}

	public boolean hasUkey() {
		return false;
	}

	public int getUserLimit() {
		return USER_LIMIT;
	}

	public int getOrgLimit() {
		return ORG_LIMIT;
	}

	/** A new Calendar each time, so a caller cannot move the limit. */
	public Calendar getDateLimit() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startDay);
		return c;
	}

	public String getSystableprefix() {
		return "ES";
	}

	public LicenceProperty getProperty(String key) {
		return UNLICENSED;
	}
}
