// Stand-in for the platform's reader of tagged "key=value" text blocks (see TxtSaver).
package com.mellavex.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.mellavex.util.StringMap;

public class TxtLoader {
	private BufferedReader reader;
	private String next;

	public TxtLoader() {
	}

	public void prepareRead(InputStream in, String charset) throws IOException {
		reader = new BufferedReader(new InputStreamReader(in, charset == null ? "UTF-8" : charset));
		next = reader.readLine();
	}

	private String nextLine() throws IOException {
		String l = next;
		next = l == null ? null : reader.readLine();
		return l;
	}

	public boolean hasLine() {
		return next != null;
	}

	/** The next non-blank line, trimmed; null at the end. */
	public String readTag() throws IOException {
		String l;
		while ((l = nextLine()) != null && l.trim().isEmpty())
			;
		return l == null ? null : l.trim();
	}

	/** "<name>" gives "name"; null for anything else (close tags included). */
	public String getTagName(String line) {
		if (line == null)
			return null;
		line = line.trim();
		if (line.length() < 3 || line.charAt(0) != '<' || line.charAt(1) == '/' || !line.endsWith(">"))
			return null;
		return line.substring(1, line.length() - 1).trim();
	}

	/** Reads "key=value" lines up to the line endTag (or the end) into a map; blank and '#' lines are skipped. */
	public StringMap getContentMap2(String endTag) throws IOException {
		StringMap m = new StringMap();
		String l;
		while ((l = nextLine()) != null) {
			String t = l.trim();
			if (t.equals(endTag))
				break;
			int i = t.indexOf('=');
			if (t.isEmpty() || t.startsWith("#") || i <= 0)
				continue;
			m.setValue(t.substring(0, i).trim(), unescape(t.substring(i + 1)));
		}
		return m;
	}

	private static String unescape(String s) {
		if (s.indexOf('\\') < 0)
			return s;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				sb.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
			} else
				sb.append(c);
		}
		return sb.toString();
	}
}
