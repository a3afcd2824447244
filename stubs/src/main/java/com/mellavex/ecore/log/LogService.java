// Stand-in for the platform's operation-log service.
package com.mellavex.ecore.log;

public interface LogService {
	/** A new entry for the current user and client address. */
	Log create();
}
