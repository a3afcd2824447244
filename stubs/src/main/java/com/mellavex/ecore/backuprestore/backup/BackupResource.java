// Stand-in for the platform's node of the backup-resource tree.
package com.mellavex.ecore.backuprestore.backup;

public interface BackupResource {
}
