// Stand-in for the platform's CSV writer.
package com.mellavex.io;

import java.io.IOException;
import java.io.Writer;

public class CSVWriter {
	private final Writer writer;
	private final char separator, quote;

	public CSVWriter(Writer w, char separator, char quote) {
		this.writer = w;
		this.separator = separator;
		this.quote = quote;
	}

	/** Cells holding the separator, the quote or a line break are quoted, with quotes doubled; null is empty. */
	public void writeLine(String[] cells) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; cells != null && i < cells.length; i++) {
			if (i > 0)
				sb.append(separator);
			String c = cells[i] == null ? "" : cells[i];
			if (c.indexOf(separator) >= 0 || c.indexOf(quote) >= 0 || c.indexOf('\n') >= 0 || c.indexOf('\r') >= 0) {
				String q = String.valueOf(quote);
				sb.append(quote).append(c.replace(q, q + q)).append(quote);
			} else
				sb.append(c);
		}
		writer.write(sb.append('\n').toString());
	}

	public void flush() throws IOException {
		writer.flush();
	}

	public void close() throws IOException {
		writer.close();
	}
}
