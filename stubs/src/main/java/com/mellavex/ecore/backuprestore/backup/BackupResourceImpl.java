// Stand-in for the platform's definition of a backup resource: its tables and VFS files.
package com.mellavex.ecore.backuprestore.backup;

public class BackupResourceImpl implements BackupResource {
	private final String id;
	private BackupResource parent;
	private BackupTableInfoImpl resourceMeta = new BackupTableInfoImpl();

	public BackupResourceImpl(String id) {
		this.id = id;
	}

	/** The resource id the definition is registered under. */
	public String getId() {
		return id;
	}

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
