// Stand-in for the platform's cluster node (the type Cluster.getCurrentNode returns).
package com.mellavex.ecluster.api;

public class ClusterNode {
	private final String nodeId;

	public ClusterNode(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}
}
