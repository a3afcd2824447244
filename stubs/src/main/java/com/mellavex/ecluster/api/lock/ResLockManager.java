// Stand-in for the platform's cluster resource locks: local locks on this single node.
package com.mellavex.ecluster.api.lock;

import com.mellavex.exception.RuntimeException4I18N;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ResLockManager {
	private static final long WAIT_SECONDS = 30;
	private final Map<String, Held> locks = new ConcurrentHashMap<>();

	private static class Held extends ReentrantLock {
		private static final long serialVersionUID = 1L;
		volatile String owner, description;
	}

	/** Waits up to 30 s while another thread holds resId, then fails naming the holder. */
	public void lock(String resId, String description, String ownerId) {
		Held h = locks.computeIfAbsent(resId, k -> new Held());
		boolean got;
		try {
			got = h.tryLock(WAIT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			got = false;
		}
		if (!got)
			throw new RuntimeException4I18N("com.mellavex.ecluster.api.lock.reslockmanager.locked", "资源{0}已被{1}锁定：{2}", resId,
					h.owner, h.description);
		h.owner = ownerId;
		h.description = description;
	}

	public void unlock(String resId, String ownerId) {
		Held h = locks.get(resId);
		if (h != null && h.isHeldByCurrentThread())
			h.unlock();
	}
}
