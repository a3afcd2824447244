// Stand-in for the platform's table-data reader.
package com.mellavex.jdbc.data;

import java.io.IOException;

public interface DataReader {
	/** Number of records in the data. */
	long getRecordCount() throws IOException;
}
