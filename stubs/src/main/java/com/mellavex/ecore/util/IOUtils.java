// Stand-in for the platform's stream helpers.
package com.mellavex.ecore.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// ignored on purpose
		}
	}
}
