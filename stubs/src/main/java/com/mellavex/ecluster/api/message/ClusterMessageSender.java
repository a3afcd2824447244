// Stand-in for the platform's cluster message sender.
package com.mellavex.ecluster.api.message;

import java.util.Map;
import java.util.concurrent.Future;

public interface ClusterMessageSender {
	/** Delivers m to every other node; the map holds each node's result by node id. */
	Future<Map<String, Object>> sendMessage(ClusterMessage m);
}
