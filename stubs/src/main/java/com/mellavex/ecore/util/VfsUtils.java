// Stand-in for the platform's static VFS access.
package com.mellavex.ecore.util;

import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.vfs2.Vfs2;
import com.mellavex.vfs2.VfsFile2;

public class VfsUtils {
	public static VfsFile2 getVfsFile(String path) {
		return SpringContextHolder.getBean(Vfs2.class).getVfsFile(path, null);
	}
}
