// Stand-in for the platform's file helpers.
package com.mellavex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileFunc {
	private FileFunc() {
	}

	/** The last segment of path, with or without its extension. */
	public static String extractFileName(String path, boolean withExt) {
		if (path == null)
			return null;
		String n = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		return withExt ? n : excludeFileExt(n);
	}

	public static String excludeFileExt(String name) {
		if (name == null)
			return null;
		int i = name.lastIndexOf('.');
		return i > Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) ? name.substring(0, i) : name;
	}

	/** The extension including the dot, or "" when there is none. */
	public static String extractFileExt(String name) {
		if (name == null)
			return "";
		int i = name.lastIndexOf('.');
		return i > Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) ? name.substring(i) : "";
	}

	/** A new unique directory under parentDir (null: the system temp dir); created when create is true. */
	public static String createTempDir(String parentDir, String prefix, boolean create) throws IOException {
		return createTempFileObj(parentDir, prefix, true, create).getAbsolutePath();
	}

	public static String createTempFile(String dir, String name, boolean isDir, boolean create) throws IOException {
		return createTempFileObj(dir, name, isDir, create).getAbsolutePath();
	}

	/** A unique path "name_random" under dir (null: the system temp dir); created (dir or empty file) when create is true. */
	public static File createTempFileObj(String dir, String name, boolean isDir, boolean create) throws IOException {
		File parent = new File(dir != null ? dir : System.getProperty("java.io.tmpdir"));
		if (!parent.isDirectory() && !parent.mkdirs())
			throw new IOException("cannot create directory " + parent);
		File f;
		do {
			f = new File(parent, (name == null || name.isEmpty() ? "tmp" : name) + "_" + UNID.randomID());
		} while (f.exists());
		if (create && !(isDir ? f.mkdirs() : f.createNewFile()))
			throw new IOException("cannot create " + f);
		return f;
	}

	public static void unzip(InputStream in, String destDir) throws IOException {
		File root = new File(destDir);
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry e;
		while ((e = zin.getNextEntry()) != null) {
			File f = new File(root, e.getName());
			if (e.isDirectory()) {
				f.mkdirs();
				continue;
			}
			f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			try {
				StmFunc.stmTryCopyFrom(zin, out);
			} finally {
				out.close();
			}
		}
	}

	/** Deletes a file, or a directory with its content. */
	public static void remove(File f) throws IOException {
		if (f == null || !f.exists())
			return;
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				remove(c);
		if (!f.delete() && f.exists())
			throw new IOException("cannot delete " + f);
	}

	public static void removeDir(String path) throws IOException {
		if (path != null)
			remove(new File(path));
	}

	public static void removeDir(File dir) throws IOException {
		remove(dir);
	}

	public static void removeFile(String path) throws IOException {
		if (path != null)
			remove(new File(path));
	}

	/** "/config/x" from "/config/overwrite/x" when that exists, else "/config/x"; null when neither. */
	public static InputStream getResourceOverwrite(String classpathPath) {
		String p = classpathPath.startsWith("/") ? classpathPath : "/" + classpathPath;
		String over = p.startsWith("/config/") ? "/config/overwrite/" + p.substring("/config/".length()) : "/config/overwrite" + p;
		InputStream in = FileFunc.class.getResourceAsStream(over);
		return in != null ? in : FileFunc.class.getResourceAsStream(p);
	}
}
