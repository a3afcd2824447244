// Stand-in for the platform's table backup: dumps a table of the default data source into the backup folder.
package com.mellavex.ecore.backuprestore.backup;

import com.mellavex.jdbc.DataCopy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BackupTableExecutor {
	private final File dir;

	public BackupTableExecutor(File backupDir) {
		this.dir = backupDir;
	}

	/** Writes every row of tableName to jdbc/&lt;tableName&gt; (jdbc/&lt;group&gt;/&lt;tableName&gt; unless group is "*"). */
	public void backup(String group, String tableName) throws Exception {
		File f = new File(new File(dir, "*".equals(group) ? "jdbc" : "jdbc" + File.separator + group), tableName);
		f.getParentFile().mkdirs();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
			DataCopy.createInstance().exportData("*", tableName, out);
		}
	}
}
