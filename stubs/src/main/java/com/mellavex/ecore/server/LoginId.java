// Stand-in for the platform's view of a logged-in user.
package com.mellavex.ecore.server;

public interface LoginId {
	String getId();

	String getName();

	boolean isAdmin();

	boolean isLogined();

	String getSessionId();

	String getIp();

	<T> T getProperty(String key, Class<T> type);
}
