// Stand-in for the platform's backup/restore helpers.
package com.mellavex.ecore.backuprestore.util;

import com.mellavex.ecore.backuprestore.backup.BackupResourceImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackupRestoreFunc {
	private static final Map<String, BackupResourceImpl> RESOURCES = new ConcurrentHashMap<>();

	/**
	 * The backup-resource definition registered for rid, the same object on every call. A missing one is registered now,
	 * unless throwIfMissing is true, in which case an IllegalArgumentException is thrown.
	 */
	public static BackupResourceImpl getBackupResourceByRid(String rid, boolean throwIfMissing) {
		if (throwIfMissing && !RESOURCES.containsKey(rid))
			throw new IllegalArgumentException("no backup resource is registered for " + rid);
		return RESOURCES.computeIfAbsent(rid, BackupResourceImpl::new);
	}
}
