// Stand-in for the platform's cluster: a single node, so messages and syncs reach no one.
package com.mellavex.ecluster.api;

import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecluster.api.message.ClusterMessage;
import com.mellavex.ecluster.api.message.ClusterMessageSender;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

@Component
public class Cluster {
	private final ClusterNode self = new ClusterNode("local");
	private final ResLockManager lockManager = new ResLockManager();

	public boolean isCluster() {
		return false;
	}

	public ResLockManager getResLockManager() {
		return lockManager;
	}

	/** Tells the other nodes about a change; there are none. */
	public void syncResource(String moduleId, String resId, String oper, ClusterMessage msg) {
	}

	/** The only node may always edit. */
	public void checkCanEdit() {
	}

	public boolean isFirstStartNode() {
		return true;
	}

	public ClusterNode getCurrentNode() {
		return self;
	}

	public Collection<ClusterNode> getNodes(boolean includeSelf) {
		return includeSelf ? Collections.singletonList(self) : Collections.emptyList();
	}

	/** No other node answers, so every reply map is empty. */
	public ClusterMessageSender getMessageSender() {
		return m -> CompletableFuture.completedFuture(new HashMap<>());
	}
}
