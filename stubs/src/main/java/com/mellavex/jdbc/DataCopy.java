// Stand-in for the platform's whole-table dump and restore.
package com.mellavex.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import com.mellavex.jdbc.orm.impl.ORMUtil;

/** Dumps a table of the default data source as a Java object stream: a magic text, the column names, one Object[] per row, null. */
public class DataCopy {
	private static final String MAGIC = "MELLAVEX-DATACOPY-1";

	public static DataCopy createInstance() {
		return new DataCopy();
	}

	/** Writes the given comma-separated fields ("*" = all) of every row. */
	public void exportData(String fields, String tableName, OutputStream out) throws SQLException, IOException {
		try (Connection c = DefaultConnectionFactory.get("", true).getConnection();
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT " + fields + " FROM " + tableName)) {
			ObjectOutputStream oo = new ObjectOutputStream(out);
			oo.writeUTF(MAGIC);
			ResultSetMetaData md = rs.getMetaData();
			String[] cols = new String[md.getColumnCount()];
			for (int i = 0; i < cols.length; i++)
				cols[i] = md.getColumnLabel(i + 1);
			oo.writeObject(cols);
			while (rs.next()) {
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++)
					row[i] = ORMUtil.readColumn(rs, i + 1);
				oo.writeObject(row);
				oo.reset();
			}
			oo.writeObject(null);
			oo.flush();
		}
	}

	/** Loads a dump of exportData into the table in one transaction; mode 4 replaces the table's rows, others append. */
	public void importData(InputStream in, String fields, String tableName, int mode) throws SQLException, IOException, ClassNotFoundException {
		ObjectInputStream oi = new ObjectInputStream(in);
		if (!MAGIC.equals(oi.readUTF()))
			throw new IOException("not a DataCopy dump");
		String[] cols = (String[]) oi.readObject();
		String[] use = fields == null || fields.trim().equals("*") ? cols : fields.toUpperCase().split("\\s*,\\s*");
		int[] idx = new int[use.length];
		for (int i = 0; i < use.length; i++) {
			idx[i] = Arrays.asList(cols).indexOf(use[i]);
			if (idx[i] < 0)
				throw new IOException("column " + use[i] + " is not in the dump");
		}
		try (Connection c = DefaultConnectionFactory.get("", true).getConnection()) {
			boolean ac = c.getAutoCommit();
			c.setAutoCommit(false);
			try {
				if (mode == 4)
					try (Statement st = c.createStatement()) {
						st.executeUpdate("DELETE FROM " + tableName);
					}
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + tableName + " (" + String.join(", ", use) + ") VALUES ("
						+ "?, ".repeat(use.length).replaceAll(", $", "") + ")")) {
					for (Object o = oi.readObject(); o != null; o = oi.readObject()) {
						for (int i = 0; i < use.length; i++)
							ps.setObject(i + 1, ((Object[]) o)[idx[i]]);
						ps.addBatch();
					}
					ps.executeBatch();
				}
				c.commit();
			} catch (SQLException | IOException | ClassNotFoundException | RuntimeException e) {
				c.rollback();
				throw e;
			} finally {
				c.setAutoCommit(ac);
			}
		}
	}

	/** Number of rows in a dump. */
	public static long countRecords(InputStream in) throws IOException {
		ObjectInputStream oi = new ObjectInputStream(in);
		if (!MAGIC.equals(oi.readUTF()))
			throw new IOException("not a DataCopy dump");
		try {
			oi.readObject();
			long n = 0;
			while (oi.readObject() != null)
				n++;
			return n;
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
