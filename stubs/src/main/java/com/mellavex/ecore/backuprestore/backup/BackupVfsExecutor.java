// Stand-in for the platform's VFS backup: copies files of the work folder's VFS into the backup folder.
package com.mellavex.ecore.backuprestore.backup;

import com.mellavex.ecore.server.WorkDir;
import com.mellavex.ecore.spring.SpringContextHolder;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.io.FileUtils;

public class BackupVfsExecutor {
	private final File dir;

	public BackupVfsExecutor(File backupDir) {
		this.dir = backupDir;
	}

	/**
	 * Copies each VFS path (file or folder, e.g. "/root/products/eacl/*": a trailing * means the folder's content) from
	 * &lt;workdir&gt;/vfs to vfs/&lt;path&gt; in the backup. A missing folder is backed up as an empty one; a missing file fails.
	 */
	public void backup(String[] vfsPaths) throws Exception {
		File vfs = new File(SpringContextHolder.getBean(WorkDir.class).getWorkDir(), "vfs");
		for (String path : vfsPaths) {
			String rel = path.replaceAll("^/+|[/*]+$", "");
			File src = new File(vfs, rel), dst = new File(new File(dir, "vfs"), rel);
			if (src.isDirectory())
				FileUtils.copyDirectory(src, dst);
			else if (src.isFile())
				FileUtils.copyFile(src, dst);
			else if (path.endsWith("*"))
				dst.mkdirs();
			else
				throw new FileNotFoundException("VFS file not found: " + path);
		}
	}
}
