// Stand-in for the platform's version information.
package com.mellavex.ecore.server;

public class ServerVersion {
	private static final ServerVersion INSTANCE = new ServerVersion();

	private ServerVersion() {
	}

	public static ServerVersion getInstance() {
		return INSTANCE;
	}

	public String getVersionDesc() {
		return "1.0";
	}
}
