// Stand-in for the platform's list of the tables (by group) and VFS paths of a backup resource.
package com.mellavex.ecore.backuprestore.backup;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BackupTableInfoImpl {
	final Map<String, Set<String>> tables = new LinkedHashMap<>();
	final Set<String> vfsFiles = new LinkedHashSet<>();

	public void addTables(String group, String[] names) {
		Collections.addAll(tables.computeIfAbsent(group, g -> new LinkedHashSet<>()), names);
	}

	/** VFS paths such as "/root/products/eacl/*" (a trailing * means the folder's content). */
	public void addVfsFile(String[] vfsPaths) {
		Collections.addAll(vfsFiles, vfsPaths);
	}

	public Collection<String> getTableNames(String group) {
		return tables.getOrDefault(group, Collections.emptySet());
	}
}
