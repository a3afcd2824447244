// Stand-in for the platform's entity data repair.
package com.mellavex.jdbc.orm.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.impl.SessionImpl;

public class EntityDataManager {
	/**
	 * Recomputes a tree's derived columns from the parent ids: the ancestors upid0..upidN ("-" padded) and the leaf
	 * flag. Of a slowly-changing tree only the versions valid now are read and rewritten.
	 */
	public static void repairData(Session s, EntityInfo<?> e) {
		if (!(e instanceof TreeEntityInfo))
			return;
		TreeEntityInfo<?> t = (TreeEntityInfo<?>) e;
		Property id = e.getPropertyIgoreCase(String.valueOf(t.getIdPropertyName())), up = e.getPropertyIgoreCase(String.valueOf(t.getUpIdPropertyName())),
				bt = e.getPropertyIgoreCase(String.valueOf(t.getBtypePropertyName()));
		if (id == null || up == null)
			return;
		List<Property> upids = new ArrayList<>();
		for (int i = 0; t.getUpidsPropertyName() != null; i++) {
			Property p = e.getPropertyIgoreCase(t.getUpidsPropertyName().replaceAll("s$", "") + i);
			if (p == null)
				break;
			upids.add(p);
		}
		if (upids.isEmpty() && bt == null)
			return;
		String valid = "";
		if (e instanceof SCTreeEntityInfo) {
			Property from = e.getPropertyIgoreCase(String.valueOf(((SCTreeEntityInfo<?>) e).getFromDatePropertyName())),
					to = e.getPropertyIgoreCase(String.valueOf(((SCTreeEntityInfo<?>) e).getToDatePropertyName()));
			if (from != null && to != null)
				valid = " AND " + from.getFieldName() + "<=CURRENT_TIMESTAMP AND " + to.getFieldName() + ">=CURRENT_TIMESTAMP";
		}
		SessionImpl si = (SessionImpl) s;
		Connection c = si.conn();
		try {
			Map<String, String> parent = new LinkedHashMap<>();
			try (PreparedStatement ps = c.prepareStatement("SELECT " + id.getFieldName() + ", " + up.getFieldName() + " FROM " + e.getTable()
					+ (valid.length() > 0 ? " WHERE 1=1" + valid : ""));
					ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					parent.put(rs.getString(1), rs.getString(2));
			}
			Set<String> hasChild = new HashSet<>(parent.values());
			StringBuilder sql = new StringBuilder("UPDATE ").append(e.getTable()).append(" SET ");
			for (Property p : upids)
				sql.append(p.getFieldName()).append("=?, ");
			if (bt != null)
				sql.append(bt.getFieldName()).append("=?, ");
			sql.setLength(sql.length() - 2);
			sql.append(" WHERE ").append(id.getFieldName()).append("=?").append(valid);
			try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
				for (String nodeId : parent.keySet()) {
					List<String> chain = new ArrayList<>();
					for (String p = parent.get(nodeId); p != null && parent.containsKey(p) && !p.equals(t.getRootUpid()) && !chain.contains(p)
							&& chain.size() < 64; p = parent.get(p))
						chain.add(0, p);
					String[] vals = new String[upids.size()];
					Arrays.fill(vals, "-");
					for (int i = 0; i < vals.length && i < chain.size(); i++)
						vals[i] = chain.get(i);
					int k = 1;
					for (String v : vals)
						ps.setString(k++, v);
					if (bt != null)
						ps.setString(k++, hasChild.contains(nodeId) ? "0" : "1");
					ps.setString(k, nodeId);
					ps.addBatch();
				}
				ps.executeBatch();
			}
		} catch (SQLException ex) {
			throw new ORMException("com.mellavex.jdbc.orm.entitydatamanager.repairfail", "修复实体{0}的数据失败：{1}",
					new Object[] { e.getEntityName(), ex.getMessage() });
		} finally {
			si.release(c);
		}
	}
}
