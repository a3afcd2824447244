// Stand-in for the platform's small properties store.
package com.mellavex.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MiniProperties {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public MiniProperties() {
	}

	public void setInt(String key, int v) {
		values.put(key, Integer.toString(v));
	}

	public void setBoolean(String key, boolean v) {
		values.put(key, Boolean.toString(v));
	}

	/** Writes "key=value" lines (preceded by "#comments" when given) in the given encoding; out stays open. */
	public void store(OutputStream out, String comments, String encoding) throws IOException {
		Writer w = new OutputStreamWriter(out, encoding == null ? "UTF-8" : encoding);
		if (comments != null)
			for (String c : comments.split("\r?\n"))
				w.write("#" + c + "\n");
		for (Map.Entry<String, String> e : values.entrySet())
			w.write(esc(e.getKey(), true) + "=" + esc(e.getValue(), false) + "\n");
		w.flush();
	}

	private static String esc(String s, boolean key) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '\n' || c == '\r' || (key && (c == '=' || c == ':' || c == ' ')))
				sb.append('\\').append(c == '\n' ? 'n' : c == '\r' ? 'r' : c);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
