// Stand-in for the platform's table restore: loads a table dump of the backup folder into the default data source.
package com.mellavex.ecore.backuprestore.restore;

import com.mellavex.jdbc.DataCopy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class RestoreTableExecutor {
	private final File dir;

	public RestoreTableExecutor(File backupDir) {
		this.dir = backupDir;
	}

	/**
	 * Loads the dump of srcTable (group srcGroup) into destTable, in one transaction. Mode 2 replaces the table's rows
	 * with the dump; any other mode adds the dump's rows. destGroup only names where the table belongs.
	 */
	public void restore(String srcGroup, String srcTable, String destGroup, String destTable, int mode) throws Exception {
		File f = new File(new File(dir, "*".equals(srcGroup) ? "jdbc" : "jdbc" + File.separator + srcGroup), srcTable);
		try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
			DataCopy.createInstance().importData(in, "*", destTable, mode == 2 ? 4 : mode);
		}
	}
}
