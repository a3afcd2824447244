// Stand-in for the platform's contract of a module that backs up and restores its data.
package com.mellavex.ecore.backuprestore;

import com.mellavex.ecore.backuprestore.backup.BackupContext;
import com.mellavex.ecore.backuprestore.backup.BackupResource;
import com.mellavex.ecore.backuprestore.backup.BackupResourceMeta;
import com.mellavex.ecore.backuprestore.form.FormParams;
import com.mellavex.ecore.backuprestore.restore.RestoreContext;
import com.mellavex.ecore.backuprestore.restore.RestoreResult;
import com.mellavex.ecore.backuprestore.restore.events.RestoreEvent;
import com.mellavex.ecore.server.LoginId;

import java.util.Collection;

public interface BackupRestoreProvider {
	String getModuleId();

	/** The resources of the module that login may back up. */
	Collection<BackupResource> getResources(LoginId login);

	/** Writes the data of the context's resources through its executors. */
	void backup(BackupContext ctx) throws Exception;

	/** Total of the progress steps backup makes. */
	int getBackupResourceWeight(BackupContext ctx, LoginId login);

	/** Checks a backup before it is restored; throws or returns false to refuse it. */
	boolean checkRestoreParams(RestoreContext ctx);

	/** Total of the progress steps restore makes. */
	int getRestoreResourceWeight(RestoreContext ctx, LoginId login);

	FormParams makeRestoreParam(String resourceid, BackupResourceMeta meta);

	RestoreResult restore(RestoreContext ctx) throws Exception;

	FormParams getResourceParamsByRid(String rid);

	/** Run with each RestoreEventContext of the RestoreResult once the restore is over. */
	RestoreEvent getRestoreEvent();
}
