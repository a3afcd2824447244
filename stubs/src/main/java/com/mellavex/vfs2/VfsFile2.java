// Stand-in for the platform's virtual file handle: a file or folder under <workdir>/vfs.
package com.mellavex.vfs2;

import com.mellavex.util.XmlFunc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.w3c.dom.Document;

public class VfsFile2 {
	private final File file;

	VfsFile2(File file) {
		this.file = file;
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean isFile() {
		return file.isFile();
	}

	public long getLastModified() {
		return file.lastModified();
	}

	public Document getAsXml() {
		try (InputStream in = getInputStream()) {
			return XmlFunc.getDocument(in);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read XML from " + file, e);
		}
	}

	public void saveAsXml(Document d, String encoding) {
		try (OutputStream out = getOutputStream()) {
			XmlFunc.saveDocument(d, out, encoding);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("cannot write XML to " + file, e);
		}
	}

	/** Creates the empty file (and its folders) when missing; the flag has no effect here. */
	public void ensureExists(boolean flag) {
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public InputStream getInputStream() {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Replaces the content; the caller closes the stream. */
	public OutputStream getOutputStream() {
		try {
			file.getParentFile().mkdirs();
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** On a folder handle: writes the stream as the child file childFileName. */
	public void importStm(InputStream in, String childFileName) throws IOException {
		file.mkdirs();
		Files.copy(in, new File(file, childFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
