// Stand-in for the platform's record of what one backup holds for a resource.
package com.mellavex.ecore.backuprestore.backup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The definition's tables and VFS paths as they are when the backup is made; BackupContext writes it into the backup. */
public class BackupResourceMeta {
	final Map<String, List<String>> tables = new LinkedHashMap<>();
	final List<String> vfsFiles = new ArrayList<>();

	public BackupResourceMeta(BackupResourceImpl def) {
		BackupTableInfoImpl info = def == null ? null : def.getResourceMeta();
		if (info != null) {
			info.tables.forEach((g, t) -> tables.put(g, new ArrayList<>(t)));
			vfsFiles.addAll(info.vfsFiles);
		}
	}
}
