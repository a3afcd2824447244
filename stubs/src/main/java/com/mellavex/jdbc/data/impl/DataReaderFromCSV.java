// Stand-in for the platform's CSV reader.
package com.mellavex.jdbc.data.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** Reads separated lines; a cell may be quoted with " (doubled inside), spanning lines. Blank lines are skipped. */
public class DataReaderFromCSV {
	private final Reader r;
	private final char sep;
	private String[] line;
	private int pushed = -2;
	private boolean first = true;

	public DataReaderFromCSV(Reader r, char separator) {
		this.r = r instanceof BufferedReader ? r : new BufferedReader(r);
		this.sep = separator;
	}

	private int read() throws IOException {
		int c = pushed != -2 ? pushed : r.read();
		pushed = -2;
		if (first && c == '\uFEFF')
			c = r.read();
		first = false;
		return c;
	}

	public boolean next() throws IOException {
		while (true) {
			int c = read();
			if (c == -1)
				return false;
			if (c == '\n' || c == '\r')
				continue;
			pushed = c;
			List<String> cells = new ArrayList<>();
			StringBuilder sb = new StringBuilder();
			boolean quoted = false, start = true;
			while (true) {
				c = read();
				if (quoted) {
					if (c == -1)
						break;
					if (c == '"') {
						int d = read();
						if (d == '"')
							sb.append('"');
						else {
							quoted = false;
							pushed = d;
						}
					} else
						sb.append((char) c);
				} else if (c == '"' && start) {
					quoted = true;
					start = false;
				} else if (c == sep) {
					cells.add(sb.toString());
					sb.setLength(0);
					start = true;
				} else if (c == -1 || c == '\n' || c == '\r') {
					if (c == '\r') {
						int d = read();
						if (d != '\n')
							pushed = d;
					}
					break;
				} else {
					sb.append((char) c);
					start = false;
				}
			}
			cells.add(sb.toString());
			line = cells.toArray(new String[0]);
			return true;
		}
	}

	/** The cells of the current line; the array may be changed by the caller. */
	public String[] getLineValues() {
		return line;
	}

	public void close() throws IOException {
		r.close();
	}
}
