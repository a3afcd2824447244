// Stand-in for the platform's database definer and dialect, written for H2.
package com.mellavex.jdbc.dialect.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.mellavex.jdbc.ConnectionFactory;
import com.mellavex.jdbc.dialect.DbDefiner;
import com.mellavex.jdbc.dialect.DbMetaData;
import com.mellavex.jdbc.dialect.Dialect;
import com.mellavex.jdbc.dialect.TableColumnMetaData;
import com.mellavex.jdbc.dialect.TableMetaData;

/** Dialect and DDL of an H2 database, whose unquoted names are stored in upper case. */
public class DbDef implements Dialect, DbDefiner {
	private static final DataBaseInfo H2 = () -> false;
	private final ConnectionFactory cf;

	public DbDef(ConnectionFactory cf) {
		this.cf = cf;
	}

	/** {schema or null, name} as stored by the database (upper case). */
	public static String[] getTableNameForDefaultSchema(String name, DataBaseInfo dbInfo) {
		if (name == null)
			return null;
		String n = name.trim().toUpperCase(Locale.ROOT);
		int i = n.lastIndexOf('.');
		return new String[] { i < 0 ? null : n.substring(0, i), i < 0 ? n : n.substring(i + 1) };
	}

	public DataBaseInfo getDataBaseInfo() {
		return H2;
	}

	public String funcToDateTime(String literal) {
		return "CAST('" + literal.replace("'", "''") + "' AS TIMESTAMP)";
	}

	public String funcCharToDate(String charExpr, String fmt) {
		return "PARSEDATETIME(" + charExpr + ", '" + javaPattern(fmt, true) + "')";
	}

	public String funcDateToChar(String dateExpr, String fmt) {
		if ("Q".equalsIgnoreCase(fmt))
			return "CAST(QUARTER(" + dateExpr + ") AS VARCHAR)";
		return "FORMATDATETIME(" + dateExpr + ", '" + javaPattern(fmt, false) + "')";
	}

	/** Oracle-style format to a java.time pattern; loose allows one-digit month, day and time parts. */
	private static String javaPattern(String fmt, boolean loose) {
		String f = fmt.toUpperCase(Locale.ROOT).replace("YYYY", "yyyy").replace("HH24", "HH").replace("MI", "mm").replace("SS", "ss")
				.replace("DD", "dd");
		return loose ? f.replace("MM", "M").replace("dd", "d").replace("HH", "H").replace("mm", "m").replace("ss", "s") : f;
	}

	public String funcStrCat(String a, String b) {
		return "(" + a + " || " + b + ")";
	}

	public String funcAsInt(String expr) {
		return "CAST(" + expr + " AS INT)";
	}

	public String funcAsStr(String expr) {
		return "CAST(" + expr + " AS VARCHAR)";
	}

	public String funcIf(String cond, String thenExpr, String elseExpr) {
		return "(CASE WHEN " + cond + " THEN " + thenExpr + " ELSE " + elseExpr + " END)";
	}

	public DbMetaData createDbMetaData() {
		return table -> {
			try (Connection c = cf.getConnection()) {
				List<Col> cols = columns(c, table);
				return cols.isEmpty() ? null : new TableMetaData() {
					public int getColumnCount() {
						return cols.size();
					}

					public String getColumnName(int i) {
						return cols.get(i).name;
					}

					public TableColumnMetaData getColumn(String name) {
						for (Col col : cols)
							if (col.name.equalsIgnoreCase(name))
								return col;
						return null;
					}
				};
			}
		};
	}

	private static final class Col implements TableColumnMetaData {
		final String name;
		final int type, len, scale;
		final boolean nullable;

		Col(ResultSet rs) throws SQLException {
			name = rs.getString("COLUMN_NAME");
			type = rs.getInt("DATA_TYPE");
			len = rs.getInt("COLUMN_SIZE");
			scale = rs.getInt("DECIMAL_DIGITS");
			nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
		}

		public int getType() {
			return type;
		}

		public boolean isNullable() {
			return nullable;
		}

		public int getLen() {
			return len;
		}

		public int getScale() {
			return scale;
		}
	}

	private static String up(String s) {
		return s.trim().toUpperCase(Locale.ROOT);
	}

	private static List<Col> columns(Connection c, String table) throws SQLException {
		String[] n = getTableNameForDefaultSchema(table, H2);
		List<Col> cols = new ArrayList<>();
		try (ResultSet rs = c.getMetaData().getColumns(null, n[0] == null ? c.getSchema() : n[0], n[1], null)) {
			while (rs.next())
				cols.add(new Col(rs));
		}
		return cols;
	}

	private static boolean exists(Connection c, String schema, String name, String... types) throws SQLException {
		String[] n = getTableNameForDefaultSchema(name, H2);
		String s = schema != null ? up(schema) : n[0] != null ? n[0] : c.getSchema();
		try (ResultSet rs = c.getMetaData().getTables(null, s, n[1], types)) {
			return rs.next();
		}
	}

	private static void exec(Connection c, String sql) throws SQLException {
		try (Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	public boolean viewExists(Connection c, String view) throws SQLException {
		return exists(c, null, view, "VIEW");
	}

	public void dropView(Connection c, String view) throws SQLException {
		exec(c, "DROP VIEW IF EXISTS " + up(view));
	}

	public void createView(Connection c, String view, String[] cols, String selectSql) throws SQLException {
		exec(c, "CREATE OR REPLACE VIEW " + up(view) + (cols == null || cols.length == 0 ? "" : " (" + String.join(",", cols) + ")")
				+ " AS " + selectSql);
	}

	public boolean tableOrViewExists(Connection c, String name) throws SQLException {
		return exists(c, null, name, "TABLE", "BASE TABLE", "VIEW");
	}

	public boolean tableExists(Connection c, String schema, String table) throws SQLException {
		return exists(c, schema, table, "TABLE", "BASE TABLE");
	}

	public boolean colExists(Connection c, String table, String column) throws SQLException {
		for (Col col : columns(c, table))
			if (col.name.equalsIgnoreCase(column.trim()))
				return true;
		return false;
	}

	public void dropTable(Connection c, String schema, String table) throws SQLException {
		exec(c, "DROP TABLE IF EXISTS " + (schema == null ? "" : up(schema) + ".") + up(table));
	}

	public void renameTable(Connection c, String from, String to) throws SQLException {
		exec(c, "ALTER TABLE " + up(from) + " RENAME TO " + up(to));
	}

	/** SQL type of a definition field: the ORM type letter with length and scale. */
	private static String sqlType(Element f) {
		int len = num(f, "length"), scale = num(f, "scale");
		switch (f.getAttribute("type").length() == 0 ? 'C' : Character.toUpperCase(f.getAttribute("type").charAt(0))) {
		case 'I':
			return (len >= 10 ? "BIGINT" : "INTEGER") + ("true".equals(f.getAttribute("autoinc")) ? " GENERATED BY DEFAULT AS IDENTITY" : "");
		case 'N':
			return len > 0 ? "DECIMAL(" + len + "," + scale + ")" : "DOUBLE PRECISION";
		case 'L':
			return "CHAR(1)";
		case 'P':
			return "TIMESTAMP";
		case 'D':
			return "DATE";
		case 'M':
			return "CLOB";
		case 'X': case 'B':
			return "BLOB";
		default:
			return "VARCHAR(" + (len > 0 ? len : 255) + ")";
		}
	}

	private static int num(Element e, String attr) {
		try {
			return Integer.parseInt(e.getAttribute(attr).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static List<Element> elements(Element root, String tag) {
		List<Element> l = new ArrayList<>();
		NodeList nl = root.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++)
			l.add((Element) nl.item(i));
		return l;
	}

	public void repairTable(Connection c, Document tableDef, Object options, boolean dropUnknownCols, boolean widen, boolean indexes)
			throws SQLException {
		Element root = tableDef.getDocumentElement();
		String table = up(root.getAttribute("name"));
		List<Element> fields = elements(root, "field");
		Element pk = elements(root, "primarykey").stream().findFirst().orElse(null);
		String pkFields = pk == null ? "" : pk.getAttribute("fields").trim();
		if (!tableExists(c, null, table)) {
			StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (");
			for (int i = 0; i < fields.size(); i++) {
				Element f = fields.get(i);
				sb.append(i > 0 ? ", " : "").append(up(f.getAttribute("name"))).append(' ').append(sqlType(f));
				if ("false".equals(f.getAttribute("nullable")))
					sb.append(" NOT NULL");
			}
			if (pkFields.length() > 0)
				sb.append(", PRIMARY KEY (").append(up(pkFields)).append(')');
			exec(c, sb.append(')').toString());
		} else {
			List<Col> cols = columns(c, table);
			for (Element f : fields) {
				String name = up(f.getAttribute("name"));
				Col col = cols.stream().filter(x -> x.name.equalsIgnoreCase(name)).findFirst().orElse(null);
				String type = sqlType(f);
				if (col == null)
					exec(c, "ALTER TABLE " + table + " ADD COLUMN " + name + " " + type.replace(" GENERATED BY DEFAULT AS IDENTITY", ""));
				else if (widen && narrower(col, f, type))
					exec(c, "ALTER TABLE " + table + " ALTER COLUMN " + name + " SET DATA TYPE " + type);
			}
			if (dropUnknownCols)
				for (Col col : cols)
					if (fields.stream().noneMatch(f -> f.getAttribute("name").equalsIgnoreCase(col.name)))
						exec(c, "ALTER TABLE " + table + " DROP COLUMN " + col.name);
			if (pkFields.length() > 0) {
				boolean hasPk;
				try (ResultSet rs = c.getMetaData().getPrimaryKeys(null, c.getSchema(), table)) {
					hasPk = rs.next();
				}
				if (!hasPk)
					exec(c, "ALTER TABLE " + table + " ADD PRIMARY KEY (" + up(pkFields) + ")");
			}
		}
		if (!indexes)
			return;
		Set<String> have = new HashSet<>();
		try (ResultSet rs = c.getMetaData().getIndexInfo(null, c.getSchema(), table, false, false)) {
			while (rs.next())
				if (rs.getString("INDEX_NAME") != null)
					have.add(rs.getString("INDEX_NAME").toUpperCase(Locale.ROOT));
		}
		int n = 0;
		for (Element ix : elements(root, "index")) {
			n++;
			String name = ix.getAttribute("name").trim().length() > 0 ? up(ix.getAttribute("name")) : table + "_IDX" + n;
			if (!have.contains(name))
				exec(c, "CREATE " + ("true".equals(ix.getAttribute("unique")) ? "UNIQUE " : "") + "INDEX IF NOT EXISTS " + name + " ON "
						+ table + " (" + up(ix.getAttribute("fields")) + ")");
		}
	}

	/** Whether an existing column is narrower than its definition (varchar length, decimal precision, int size). */
	private static boolean narrower(Col col, Element f, String type) {
		if (type.startsWith("VARCHAR"))
			return (col.type == Types.VARCHAR || col.type == Types.CHAR) && col.len < (num(f, "length") > 0 ? num(f, "length") : 255);
		if (type.startsWith("DECIMAL"))
			return (col.type == Types.DECIMAL || col.type == Types.NUMERIC) && (col.len < num(f, "length") || col.scale < num(f, "scale"));
		if (type.startsWith("BIGINT"))
			return col.type == Types.INTEGER || col.type == Types.SMALLINT || col.type == Types.TINYINT;
		return false;
	}
}
