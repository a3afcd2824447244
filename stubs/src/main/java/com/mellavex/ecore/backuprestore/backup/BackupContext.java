// Stand-in for the platform's backup run: the selected resources and the backup folder they are written to.
package com.mellavex.ecore.backuprestore.backup;

import com.mellavex.ecore.backuprestore.ProgressWithLeaf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/**
 * Backup folder layout: jdbc/&lt;table&gt; (DataCopy dumps; jdbc/&lt;group&gt;/&lt;table&gt; for groups other than "*"),
 * vfs/&lt;vfs path&gt; (copies of the VFS files) and META_FILE (per resource id: "&lt;rid&gt;.tables.&lt;group&gt;" and
 * "&lt;rid&gt;.vfs", comma-separated).
 */
public class BackupContext {
	public static final String META_FILE = "backupmeta.properties";
	private final File dir;
	private final Collection<String> resourceIds;
	private final ProgressWithLeaf progress;

	public BackupContext(File dir, Collection<String> resourceIds, ProgressWithLeaf progress) {
		this.dir = dir;
		this.resourceIds = new ArrayList<>(resourceIds);
		this.progress = progress;
		dir.mkdirs();
	}

	public Collection<String> getResourceIds() {
		return resourceIds;
	}

	public ProgressWithLeaf getProgress() {
		return progress;
	}

	public BackupTableExecutor getTableExecutor() {
		return new BackupTableExecutor(dir);
	}

	public BackupVfsExecutor getVfsExecutor() {
		return new BackupVfsExecutor(dir);
	}

	/** Records in the backup which tables and VFS paths it holds for rid. */
	public synchronized void addBackupResourceMeta(String rid, BackupResourceMeta meta) {
		File f = new File(dir, META_FILE);
		Properties p = new Properties();
		try {
			if (f.exists())
				try (InputStream in = new FileInputStream(f)) {
					p.load(in);
				}
			meta.tables.forEach((g, t) -> p.setProperty(rid + ".tables." + g, String.join(",", t)));
			p.setProperty(rid + ".vfs", String.join(",", meta.vfsFiles));
			try (OutputStream out = new FileOutputStream(f)) {
				p.store(out, null);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
