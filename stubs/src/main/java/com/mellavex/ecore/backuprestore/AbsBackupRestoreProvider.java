// Stand-in for the platform's base class of backup/restore providers.
package com.mellavex.ecore.backuprestore;

public abstract class AbsBackupRestoreProvider implements BackupRestoreProvider {
}
