// Stand-in for the platform's licence information (see impl.ServerEnvChecker).
package com.mellavex.ecore.server;

import java.util.Calendar;

public interface ServerChecker {
	boolean isRegistered();

	String getAuthorizerName();

	/** The licensed edition's name. */
	String getStandard();

	boolean hasUkey();

	/** Licensed user count; 0 or less would mean unlimited. */
	int getUserLimit();

	/** Licensed org count; 0 or less would mean unlimited. */
	int getOrgLimit();

	/** Licence expiry; null would mean none. */
	Calendar getDateLimit();

	/** Prefix of the system tables and views. */
	String getSystableprefix();

	/** A licence item such as "mobile" or a paid module's key. */
	LicenceProperty getProperty(String key);

	/** A licence item's value and what it allows. */
	final class LicenceProperty {
		private final String value;
		private final ProVal proVal;

		public LicenceProperty(String value, ProVal proVal) {
			this.value = value;
			this.proVal = proVal;
		}

		public String getValue() {
			return value;
		}

		public ProVal getProVal() {
			return proVal;
		}
	}

	final class ProVal {
		private final boolean standard;

		public ProVal(boolean standard) {
			this.standard = standard;
		}

		/** Whether the licence includes this paid module. */
		public boolean canStandard() {
			return standard;
		}
	}
}
