// Stand-in for the platform's restore run: the selected resources and the (extracted) backup folder they are read from.
package com.mellavex.ecore.backuprestore.restore;

import com.mellavex.ecore.backuprestore.ProgressWithLeaf;
import com.mellavex.ecore.backuprestore.backup.BackupContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/** Reads a folder written through a BackupContext. */
public class RestoreContext {
	private final File dir;
	private final Collection<String> resourceIds;
	private final ProgressWithLeaf progress;
	private final Properties meta = new Properties();

	public RestoreContext(File dir, Collection<String> resourceIds, ProgressWithLeaf progress) {
		this.dir = dir;
		this.resourceIds = new ArrayList<>(resourceIds);
		this.progress = progress;
		File f = new File(dir, BackupContext.META_FILE);
		if (f.exists())
			try (InputStream in = new FileInputStream(f)) {
				meta.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
	}

	public Collection<String> getResourceIds() {
		return resourceIds;
	}

	/** The backup folder, ending with the file separator. */
	public String getWorkdir() {
		return dir.getAbsolutePath() + File.separator;
	}

	/** The tables of group the backup holds for rid. */
	public String[] getTableNamesFromMeta(String rid, String group) {
		return split(meta.getProperty(rid + ".tables." + group));
	}

	/** The VFS paths the backup holds for rid, as they were given to the backup. */
	public String[] getVfsFilesFromMeta(String rid) {
		return split(meta.getProperty(rid + ".vfs"));
	}

	public RestoreTableExecutor getTableExecutor() {
		return new RestoreTableExecutor(dir);
	}

	public RestoreVfsExecutor getVfsExecutor() {
		return new RestoreVfsExecutor(dir);
	}

	public ProgressWithLeaf getProgress() {
		return progress;
	}

	private static String[] split(String v) {
		return v == null || v.isEmpty() ? new String[0] : v.split(",");
	}
}
