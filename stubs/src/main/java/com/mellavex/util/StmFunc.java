// Stand-in for the platform's stream helpers.
package com.mellavex.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StmFunc {
	private StmFunc() {
	}

	/** Copies in to out; a null in copies nothing. Neither stream is closed. */
	public static void stmTryCopyFrom(InputStream in, OutputStream out) throws IOException {
		if (in == null)
			return;
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		out.flush();
	}

	public static void stmCopyFrom(String filePath, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(filePath);
		try {
			stmTryCopyFrom(in, out);
		} finally {
			in.close();
		}
	}

	public static String readString(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		stmTryCopyFrom(in, b);
		return b.toString(charset == null ? "UTF-8" : charset);
	}
}
