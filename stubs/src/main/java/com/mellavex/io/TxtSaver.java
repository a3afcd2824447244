// Stand-in for the platform's writer of tagged text blocks: "<name>", "key=value" lines, "</name>".
package com.mellavex.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import com.mellavex.util.StringMap;

public class TxtSaver {
	private Writer writer;

	public TxtSaver() {
	}

	public void prepareWrite(OutputStream out, String charset) throws IOException {
		writer = new OutputStreamWriter(out, charset == null ? "UTF-8" : charset);
	}

	public void writeTagStart(String name) throws IOException {
		writer.write("<" + name + ">\n");
	}

	/** One "key=value" line per non-null entry; backslash, CR and LF in values are escaped. */
	public void writeLine(StringMap m) throws IOException {
		if (m == null)
			return;
		for (Map.Entry<String, String> e : m.entrySet())
			if (e.getValue() != null)
				writer.write(e.getKey() + "=" + e.getValue().replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r") + "\n");
	}

	public void writeTagEnd(String name) throws IOException {
		writer.write("</" + name + ">\n");
	}

	public void flush() throws IOException {
		writer.flush();
	}
}
