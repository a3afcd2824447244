// Stand-in for the platform's virtual file system: "root/..." paths live in <workdir>/vfs/root/...
package com.mellavex.vfs2;

import com.mellavex.ecore.server.WorkDir;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Vfs2 {
	@Autowired
	private WorkDir workDir;

	public VfsFile2 getVfsFile(String path, VfsOperator op) {
		String p = path.replace('\\', '/');
		while (p.startsWith("/"))
			p = p.substring(1);
		return new VfsFile2(new File(new File(workDir.getWorkDir(), "vfs"), p));
	}
}
