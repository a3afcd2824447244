// Stand-in for the platform's VFS service bean.
package com.mellavex.ecore.vfs;

import com.mellavex.vfs2.Vfs2;
import com.mellavex.vfs2.VfsFile2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VfsServiceFactory {
	@Autowired
	private Vfs2 vfs;

	public VfsFile2 getVfsFile(String path) {
		return vfs.getVfsFile(path, null);
	}
}
