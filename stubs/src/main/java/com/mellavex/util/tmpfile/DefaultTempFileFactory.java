// Stand-in for the platform's temp file factory.
package com.mellavex.util.tmpfile;

import java.io.File;
import java.io.IOException;

import com.mellavex.util.FileFunc;

public class DefaultTempFileFactory {
	private static final DefaultTempFileFactory INSTANCE = new DefaultTempFileFactory();

	public static DefaultTempFileFactory getInstance() {
		return INSTANCE;
	}

	/** A new empty file in the system temp dir, named after name (e.g. "role123.zip") or random when null. */
	public File createTempFile(String name) throws IOException {
		if (name == null || name.isEmpty())
			return File.createTempFile("tmp", ".tmp");
		String prefix = FileFunc.excludeFileExt(FileFunc.extractFileName(name, true)), ext = FileFunc.extractFileExt(name);
		return File.createTempFile(prefix.length() < 3 ? (prefix + "___").substring(0, 3) : prefix, ext.isEmpty() ? null : ext);
	}
}
