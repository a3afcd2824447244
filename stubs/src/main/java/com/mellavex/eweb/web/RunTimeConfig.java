// Stand-in for the platform's runtime state flags.
package com.mellavex.eweb.web;

public class RunTimeConfig {
	private static volatile boolean restarting;

	/** True while a soft restart is in progress. */
	public static boolean isRestarting() {
		return restarting;
	}

	/** Set by the restart service when a soft restart starts and ends. */
	public static void setRestarting(boolean restarting) {
		RunTimeConfig.restarting = restarting;
	}
}
