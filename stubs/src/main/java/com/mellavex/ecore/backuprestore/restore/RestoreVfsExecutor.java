// Stand-in for the platform's VFS restore: puts backed-up files back into the work folder's VFS, with rollback.
package com.mellavex.ecore.backuprestore.restore;

import com.mellavex.ecore.server.WorkDir;
import com.mellavex.ecore.spring.SpringContextHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/** One file at a time: restore names it, doRestore applies it (keeping the old copy), then doCommit or restoreToOld. */
public class RestoreVfsExecutor {
	private final File dir;
	private File source, target, old;
	private boolean applied;

	public RestoreVfsExecutor(File backupDir) {
		this.dir = backupDir;
	}

	/**
	 * Prepares restoring backupFile (a VFS path as given to the backup) into the VFS folder destDir: for a path ending in
	 * "*" the folder's content replaces destDir's content, otherwise the file or folder replaces the one of its name.
	 */
	public void restore(String backupFile, String destDir) throws Exception {
		File vfs = new File(SpringContextHolder.getBean(WorkDir.class).getWorkDir(), "vfs");
		File src = new File(new File(dir, "vfs"), rel(backupFile));
		if (!src.exists())
			throw new FileNotFoundException("not in the backup: " + backupFile);
		File dest = new File(vfs, rel(destDir));
		source = src;
		target = backupFile.endsWith("*") ? dest : new File(dest, src.getName());
		old = null;
		applied = false;
	}

	/** Moves the current target aside and copies the backed-up one in its place. */
	public void doRestore() throws Exception {
		if (source == null)
			throw new IllegalStateException("nothing to restore");
		if (target.exists()) {
			old = new File(Files.createTempDirectory("vfsrestore").toFile(), target.getName());
			copy(target, old);
		}
		applied = true;
		if (target.exists())
			FileUtils.forceDelete(target);
		copy(source, target);
	}

	/** Keeps the restored files and drops the old copy. */
	public void doCommit() throws Exception {
		if (old != null)
			FileUtils.deleteQuietly(old.getParentFile());
		source = target = old = null;
		applied = false;
	}

	/** Puts the old files back after a failed restore. */
	public void restoreToOld() throws Exception {
		if (applied) {
			FileUtils.deleteQuietly(target);
			if (old != null) {
				copy(old, target);
				FileUtils.deleteQuietly(old.getParentFile());
			}
		}
		source = target = old = null;
		applied = false;
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory())
			FileUtils.copyDirectory(from, to);
		else
			FileUtils.copyFile(from, to);
	}

	private static String rel(String vfsPath) {
		return vfsPath.replaceAll("^/+|[/*]+$", "");
	}
}
