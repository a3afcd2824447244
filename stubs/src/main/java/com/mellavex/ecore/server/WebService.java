// Stand-in for the platform's access to the current web login.
package com.mellavex.ecore.server;

public interface WebService {
	/** The current user's id, or null when nobody is logged in. */
	String getLoginId();

	/** The current login, or null. */
	LoginId getLoginIdObj();
}
