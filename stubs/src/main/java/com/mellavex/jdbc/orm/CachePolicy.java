// Stand-in for the platform's ORM cache settings (the <cache> element of a mapping).
package com.mellavex.jdbc.orm;

import java.io.Serializable;

public class CachePolicy implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Policy {
		LRU, LFU, FIFO
	}

	private final boolean enable, overflowToDisk;
	private final int maxsize;
	private final long idleTime, liveTime;
	private final Policy policy;

	public CachePolicy(boolean enable, int maxsize, long idleTime, long liveTime, Policy policy, boolean overflowToDisk) {
		this.enable = enable;
		this.maxsize = maxsize;
		this.idleTime = idleTime;
		this.liveTime = liveTime;
		this.policy = policy == null ? Policy.LRU : policy;
		this.overflowToDisk = overflowToDisk;
	}

	public boolean isEnable() {
		return enable;
	}

	public int getMaxsize() {
		return maxsize;
	}

	public long getIdleTime() {
		return idleTime;
	}

	public long getLiveTime() {
		return liveTime;
	}

	public Policy getPolicy() {
		return policy;
	}

	public boolean isOverflowToDisk() {
		return overflowToDisk;
	}
}
