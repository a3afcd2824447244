// Stand-in for the platform's root ("server") node of the backup-resource tree.
package com.mellavex.ecore.backuprestore.backup;

public class ServerBackupResource implements BackupResource {
}
