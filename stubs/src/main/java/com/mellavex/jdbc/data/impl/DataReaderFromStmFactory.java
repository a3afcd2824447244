// Stand-in for the platform's factory of table-data readers.
package com.mellavex.jdbc.data.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.mellavex.jdbc.DataCopy;
import com.mellavex.jdbc.data.DataReader;

public class DataReaderFromStmFactory {
	private static final DataReaderFromStmFactory INSTANCE = new DataReaderFromStmFactory();

	public static DataReaderFromStmFactory getInstance() {
		return INSTANCE;
	}

	/** A reader of a DataCopy table dump, or else of UTF-8 tab-separated text (lines starting with # not counted). */
	public DataReader createDataReader(InputStream in) throws IOException {
		BufferedInputStream b = new BufferedInputStream(in);
		b.mark(2);
		int c1 = b.read(), c2 = b.read();
		b.reset();
		if (c1 == 0xAC && c2 == 0xED)
			return () -> DataCopy.countRecords(b);
		return () -> {
			DataReaderFromCSV r = new DataReaderFromCSV(new InputStreamReader(b, StandardCharsets.UTF_8), '\t');
			long n = 0;
			while (r.next())
				if (!r.getLineValues()[0].startsWith("#"))
					n++;
			return n;
		};
	}
}
