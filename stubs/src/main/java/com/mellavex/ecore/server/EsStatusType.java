// Stand-in for the platform's server status values.
package com.mellavex.ecore.server;

public enum EsStatusType {
	STARTING, READY, RESTART
}
