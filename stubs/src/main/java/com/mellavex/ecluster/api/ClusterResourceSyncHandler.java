// Stand-in for the platform's handler of resource changes announced by other cluster nodes.
package com.mellavex.ecluster.api;

import com.mellavex.ecluster.api.message.ClusterMessage;

public interface ClusterResourceSyncHandler {
	String getModuleId();

	String getModuleName();

	/** message is null when the sender passed none. */
	void handle(String resId, String oper, ClusterMessage message);
}
