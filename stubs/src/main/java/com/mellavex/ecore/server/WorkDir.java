// Stand-in for the platform's server work folder.
package com.mellavex.ecore.server;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** The folder named by property eacl.workdir (default ./work), created when missing. */
@Component
public class WorkDir {
	private final String dir;

	public WorkDir(@Value("${eacl.workdir:./work}") String dir) {
		File f = new File(dir).getAbsoluteFile().toPath().normalize().toFile();
		f.mkdirs();
		this.dir = f.getPath();
	}

	public String getWorkDir() {
		return dir;
	}
}
