// Stand-in for the platform's definition of a backup resource: its tables and VFS files.
package com.mellavex.ecore.backuprestore.backup;

public class BackupResourceImpl implements BackupResource {
	private BackupResource parent;
	private BackupTableInfoImpl resourceMeta = new BackupTableInfoImpl();

	public BackupTableInfoImpl getResourceMeta() {
		return resourceMeta;
	}

	public void setResourceMeta(BackupTableInfoImpl resourceMeta) {
		this.resourceMeta = resourceMeta;
	}

	public void setParent(BackupResource parent) {
		this.parent = parent;
	}
}
