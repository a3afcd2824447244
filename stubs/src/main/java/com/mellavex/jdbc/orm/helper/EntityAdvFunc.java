// Stand-in for the platform's bulk entity functions (CSV export/import, table repair).
package com.mellavex.jdbc.orm.helper;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.mellavex.jdbc.data.impl.DataReaderFromCSV;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.impl.ORMUtil;
import com.mellavex.jdbc.orm.impl.SessionImpl;

public class EntityAdvFunc {
	public static void exportDataToCSV(Session s, EntityInfo<?> e, Writer w) throws IOException {
		exportDataToCSV(s, e, w, null);
	}

	/**
	 * Writes "#name1\tname2..." (property names), then one tab-separated line per row (quoted with " when
	 * needed; logical as 1/0, dates as yyyy-MM-dd HH:mm:ss). The writer is flushed, not closed.
	 */
	public static void exportDataToCSV(Session s, EntityInfo<?> e, Writer w, ExportDataHelper h) throws IOException {
		List<Property> props = e.getProperties();
		StringBuilder sb = new StringBuilder("#");
		for (int i = 0; i < props.size(); i++)
			sb.append(i > 0 ? "\t" : "").append(props.get(i).getName());
		w.write(sb.append("\r\n").toString());
		sb.setLength(0);
		sb.append("SELECT ");
		for (int i = 0; i < props.size(); i++)
			sb.append(i > 0 ? ", " : "").append(props.get(i).getFieldName());
		sb.append(" FROM ").append(e.getTable());
		String where = h == null || h.getExp() == null ? "" : ORMUtil.toSql(e, h.getExp().toString());
		if (where.length() > 0)
			sb.append(" WHERE ").append(where);
		if (e.getPrimaryKey() != null)
			sb.append(" ORDER BY ").append(e.getPrimaryKey().getFieldName());
		SessionImpl si = (SessionImpl) s;
		Connection c = si.conn();
		try (PreparedStatement ps = c.prepareStatement(sb.toString())) {
			ORMUtil.setParams(ps, 1, where.length() > 0 ? h.getParams() : null);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					StringBuilder line = new StringBuilder();
					for (int i = 0; i < props.size(); i++)
						line.append(i > 0 ? "\t" : "").append(quote(format(props.get(i), ORMUtil.readColumn(rs, i + 1))));
					w.write(line.append("\r\n").toString());
				}
			}
		} catch (SQLException ex) {
			throw new IOException("export of " + e.getTable() + " failed: " + ex.getMessage(), ex);
		} finally {
			si.release(c);
		}
		w.flush();
	}

	private static String format(Property p, Object v) {
		if (v == null)
			return "";
		if (p.getType() == 'L')
			return ORMUtil.toDb(p, v).toString();
		if (v instanceof Date || v instanceof Calendar)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ORMUtil.date2Calendar(v).getTime());
		return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
	}

	private static String quote(String s) {
		if (s.indexOf('\t') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0)
			return s;
		return '"' + s.replace("\"", "\"\"") + '"';
	}

	/**
	 * Imports headerless tab-separated rows: the cell of each field is found through h.getNameMapping(), empty or
	 * missing cells take h.getDefaultValueMap() (by field name). Option 1 empties the table first, 2 skips rows whose
	 * key exists, 3 overwrites them; without a key, options 2 and 3 skip rows equal to a stored one.
	 */
	@SuppressWarnings("unchecked")
	public static void importDataFromCSV(Session s, EntityInfo<?> e, ImportDataHelper h, Reader r) {
		SessionImpl si = (SessionImpl) s;
		Map<String, Integer> names = h.getNameMapping();
		Map<String, Object> defs = h.getDefaultValueMap();
		Property pk = e.getPrimaryKey();
		String t = e.getTable();
		Connection c = si.conn();
		try {
			if (h.getOption() == 1)
				si.execute("DELETE FROM " + t);
			DataReaderFromCSV dr = new DataReaderFromCSV(r, '\t');
			while (dr.next()) {
				String[] line = dr.getLineValues();
				List<Property> ps = new ArrayList<>(), mapped = new ArrayList<>();
				List<Object> vals = new ArrayList<>(), mappedVals = new ArrayList<>();
				for (Property p : e.getProperties()) {
					Integer i = names.get(p.getFieldName());
					String cell = i != null && i < line.length ? line[i] : null;
					Object v = cell == null || cell.length() == 0 ? defs.get(p.getFieldName()) : cell;
					if (v == null && p.isAutoInc())
						continue;
					ps.add(p);
					vals.add(ORMUtil.toDb(p, v));
					if (i != null && p != pk) {
						mapped.add(p);
						mappedVals.add(vals.get(vals.size() - 1));
					}
				}
				Object key = ps.indexOf(pk) < 0 ? null : vals.get(ps.indexOf(pk));
				boolean exists = false;
				if (key != null && h.getOption() != 1)
					try (PreparedStatement st = c.prepareStatement("SELECT 1 FROM " + t + " WHERE " + pk.getFieldName() + "=?")) {
						st.setObject(1, key);
						try (ResultSet rs = st.executeQuery()) {
							exists = rs.next();
						}
					}
				if (pk == null && h.getOption() != 1) { // no key: a row equal in every imported field is already there
					StringBuilder sb = new StringBuilder("SELECT 1 FROM ").append(t).append(" WHERE 1=1");
					List<Object> eq = new ArrayList<>();
					for (int i = 0; i < ps.size(); i++)
						if (vals.get(i) == null)
							sb.append(" AND ").append(ps.get(i).getFieldName()).append(" IS NULL");
						else {
							sb.append(" AND ").append(ps.get(i).getFieldName()).append("=?");
							eq.add(vals.get(i));
						}
					try (PreparedStatement st = c.prepareStatement(sb.toString())) {
						for (int i = 0; i < eq.size(); i++)
							st.setObject(i + 1, eq.get(i));
						try (ResultSet rs = st.executeQuery()) {
							if (rs.next())
								continue;
						}
					}
				}
				if (exists && h.getOption() == 2)
					continue;
				if (exists) {
					if (mapped.isEmpty())
						continue;
					StringBuilder sb = new StringBuilder("UPDATE ").append(t).append(" SET ");
					for (int i = 0; i < mapped.size(); i++)
						sb.append(i > 0 ? ", " : "").append(mapped.get(i).getFieldName()).append("=?");
					mappedVals.add(key);
					si.execute(sb.append(" WHERE ").append(pk.getFieldName()).append("=?").toString(), mappedVals.toArray());
				} else {
					StringBuilder sb = new StringBuilder("INSERT INTO ").append(t).append(" (");
					for (int i = 0; i < ps.size(); i++)
						sb.append(i > 0 ? ", " : "").append(ps.get(i).getFieldName());
					sb.append(") VALUES (").append("?, ".repeat(ps.size()).replaceAll(", $", "")).append(')');
					si.execute(sb.toString(), vals.toArray());
				}
			}
		} catch (IOException | SQLException ex) {
			throw new ORMException("com.mellavex.jdbc.orm.entityadvfunc.importfail", "导入实体{0}的数据失败：{1}",
					new Object[] { e.getEntityName(), ex.getMessage() });
		} finally {
			si.release(c);
		}
	}

	/** Creates the entity's table, or adds and widens its columns, primary key and indexes. */
	public static void repairTable(Session s, String entityName, Object options) {
		SessionImpl si = (SessionImpl) s;
		EntityInfo<?> e = si.entity(entityName);
		Connection c = si.conn();
		try {
			si.getDbDefiner().repairTable(c, XmlWriter.entityToDbdfinerDoc(e), options, false, true, true);
		} catch (SQLException ex) {
			throw new ORMException("com.mellavex.jdbc.orm.entityadvfunc.repairfail", "修复实体{0}的表{1}失败：{2}",
					new Object[] { entityName, e.getTable(), ex.getMessage() });
		} finally {
			si.release(c);
		}
	}
}
