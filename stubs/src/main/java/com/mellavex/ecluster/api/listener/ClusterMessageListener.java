// Stand-in for the platform's receiver of cluster messages for one module.
package com.mellavex.ecluster.api.listener;

import com.mellavex.ecluster.api.message.ClusterMessage;

public interface ClusterMessageListener {
	String getModule();

	/** Answers through message.setResult. */
	void handleMessage(ClusterMessage message);
}
