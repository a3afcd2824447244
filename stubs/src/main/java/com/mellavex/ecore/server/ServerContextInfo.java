// Stand-in for the platform's record of the web context path and port.
package com.mellavex.ecore.server;

public class ServerContextInfo {
	private static final ServerContextInfo INSTANCE = new ServerContextInfo();
	private volatile String context;
	private volatile int port;

	private ServerContextInfo() {
	}

	public static ServerContextInfo getInstance() {
		return INSTANCE;
	}

	public void setContext(String contextPath) {
		context = contextPath;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
