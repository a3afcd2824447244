// Stand-in for the platform's factory of tree helpers.
package com.mellavex.jdbc.orm.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.impl.ORMUtil;
import com.mellavex.jdbc.orm.impl.QueryExecuter;
import com.mellavex.jdbc.orm.impl.SessionImpl;

public class HelperFactory {
	public static <T> TreeHelper<T> getTreeHelper(Session s, TreeEntityInfo<?> e) {
		return new Tree<>(s, e);
	}

	public static <T> SCTreeHelper<T> getSCTreeHelper(Session s, SCTreeEntityInfo<?> e) {
		return new Tree<>(s, e);
	}

	static final Timestamp MAX_DATE = Timestamp.valueOf("2099-12-31 23:59:59");

	/** Both helpers; slowly-changing when the entity names fromdate and todate properties. */
	static final class Tree<T> implements TreeHelper<T>, SCTreeHelper<T> {
		final SessionImpl s;
		final TreeEntityInfo<T> e;
		final Property id, up, bt, from, to;
		final List<Property> upids = new ArrayList<>();
		final QueryExecuter<T> q;

		@SuppressWarnings("unchecked")
		Tree(Session s, TreeEntityInfo<?> e) {
			this.s = (SessionImpl) s;
			this.e = (TreeEntityInfo<T>) e;
			id = prop(e.getIdPropertyName());
			up = prop(e.getUpIdPropertyName());
			bt = prop(e.getBtypePropertyName());
			boolean sc = e instanceof SCTreeEntityInfo;
			from = sc ? prop(((SCTreeEntityInfo<?>) e).getFromDatePropertyName()) : null;
			to = sc ? prop(((SCTreeEntityInfo<?>) e).getToDatePropertyName()) : null;
			String u = e.getUpidsPropertyName();
			for (int i = 0; u != null; i++) {
				Property p = prop(u.replaceAll("s$", "") + i);
				if (p == null)
					break;
				upids.add(p);
			}
			if (id == null || up == null)
				throw new ORMException("com.mellavex.jdbc.orm.helper.notree", "实体{0}没有树形定义", new Object[] { e.getEntityName() });
			q = this.s.query(e.getBean(), this.e);
		}

		private Property prop(String name) {
			return name == null ? null : e.getPropertyIgoreCase(name);
		}

		private boolean sc() {
			return from != null && to != null;
		}

		/** " and fromdate<=? and todate>=?" for the versions valid at a time, "" for a plain tree. */
		private String valid(String alias) {
			String a = alias == null ? "" : alias + ".";
			return sc() ? " AND " + a + from.getFieldName() + "<=? AND " + a + to.getFieldName() + ">=?" : "";
		}

		private Object[] params(Timestamp at, Object... first) {
			List<Object> l = new ArrayList<>(Arrays.asList(first));
			if (sc()) {
				l.add(at);
				l.add(at);
			}
			return l.toArray();
		}

		/** Rows of the query, each as an array of its column values. */
		private List<Object[]> rows(String sql, Object... params) {
			List<Object[]> l = new ArrayList<>();
			Connection c = s.conn();
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				ORMUtil.setParams(ps, 1, params);
				try (ResultSet rs = ps.executeQuery()) {
					int n = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						Object[] r = new Object[n];
						for (int i = 0; i < n; i++)
							r[i] = rs.getObject(i + 1);
						l.add(r);
					}
				}
				return l;
			} catch (SQLException ex) {
				throw new ORMException("com.mellavex.jdbc.orm.sqlfail", "执行SQL失败：{0}\n{1}", new Object[] { ex.getMessage(), sql });
			} finally {
				s.release(c);
			}
		}

		private static String marks(int n) {
			return "?, ".repeat(n).replaceAll(", $", "");
		}

		/** Children of a node valid at the time; all descendants when rec, through the upidN columns or level by level. */
		private QueryResult<T> children(String parentId, boolean rec, Timestamp at, String sort) {
			String validCond = sc() ? " and " + from.getName() + "<=? and " + to.getName() + ">=?" : "";
			if (!rec)
				return q.select(up.getName() + "=?" + validCond, sort, null, params(at, parentId));
			if (parentId == null || parentId.equals(e.getRootUpid()))
				return q.select(sc() ? validCond.substring(5) : null, sort, null, params(at));
			if (!upids.isEmpty()) {
				List<Object[]> r = rows("SELECT " + String.join(", ", upids.stream().map(Property::getFieldName).toArray(String[]::new)) + " FROM "
						+ e.getTable() + " WHERE " + id.getFieldName() + "=?" + valid(null), params(at, parentId));
				int level = 0;
				while (!r.isEmpty() && level < upids.size() && r.get(0)[level] != null && !"-".equals(r.get(0)[level]))
					level++;
				if (!r.isEmpty() && level < upids.size())
					return q.select(upids.get(level).getName() + "=?" + validCond, sort, null, params(at, parentId));
			}
			List<Object> ids = new ArrayList<>(), layer = Arrays.asList(parentId);
			while (!layer.isEmpty()) {
				List<Object> p = new ArrayList<>(layer);
				p.addAll(Arrays.asList(params(at)));
				List<Object> next = new ArrayList<>();
				for (Object[] r : rows("SELECT " + id.getFieldName() + " FROM " + e.getTable() + " WHERE " + up.getFieldName() + " IN ("
						+ marks(layer.size()) + ")" + valid(null), p.toArray()))
					if (!ids.contains(r[0]) && !r[0].equals(parentId))
						next.add(r[0]);
				ids.addAll(next);
				layer = next;
			}
			if (ids.isEmpty())
				return q.select("1=0", sort, null);
			String cond = id.getName() + " in (" + marks(ids.size()) + ")" + validCond;
			ids.addAll(Arrays.asList(params(at)));
			return q.select(cond, sort, null, ids.toArray());
		}

		/** Sets the node's leaf flag from whether it has (currently valid) children. */
		private void refreshLeaf(Object nodeId) {
			if (bt == null || nodeId == null || nodeId.equals(e.getRootUpid()))
				return;
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String t = e.getTable();
			List<Object> p = new ArrayList<>(Arrays.asList(params(now, nodeId)));
			p.add(nodeId);
			s.execute("UPDATE " + t + " SET " + bt.getFieldName() + " = CASE WHEN EXISTS(SELECT 1 FROM " + t + " C WHERE C." + up.getFieldName() + "=?"
					+ valid("C") + ") THEN '0' ELSE '1' END WHERE " + id.getFieldName() + "=?", p.toArray());
		}

		/** The parent id of the node (of its current version). */
		private Object parentOf(String nodeId) {
			List<Object[]> l = rows("SELECT " + up.getFieldName() + " FROM " + e.getTable() + " WHERE " + id.getFieldName() + "=?" + valid(null),
					params(new Timestamp(System.currentTimeMillis()), nodeId));
			return l.isEmpty() ? null : l.get(0)[0];
		}

		public void delete(String nodeId, boolean withChildren) {
			Object parent = parentOf(nodeId);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			List<Object> ids = new ArrayList<>(Arrays.asList(nodeId));
			if (withChildren)
				for (T c : children(nodeId, true, now, null).list(-1, -1))
					ids.add(ORMUtil.getValue(c, id.getName()));
			String in = id.getFieldName() + " IN (" + marks(ids.size()) + ")";
			if (sc()) {
				ids.add(0, new Timestamp(now.getTime() - 1));
				ids.add(now);
				s.execute("UPDATE " + e.getTable() + " SET " + to.getFieldName() + "=? WHERE " + in + " AND " + to.getFieldName() + ">=?", ids.toArray());
			} else
				s.execute("DELETE FROM " + e.getTable() + " WHERE " + in, ids.toArray());
			refreshLeaf(parent);
		}

		public void update(String oldId, T bean) {
			Object newId = ORMUtil.getValue(bean, id.getName()), oldParent = parentOf(oldId);
			List<Property> ps = new ArrayList<>(e.getProperties());
			List<Object> vals = new ArrayList<>();
			StringBuilder sb = new StringBuilder("UPDATE ").append(e.getTable()).append(" SET ");
			for (Property p : ps) {
				sb.append(vals.isEmpty() ? "" : ", ").append(p.getFieldName()).append("=?");
				vals.add(ORMUtil.toDb(p, ORMUtil.getValue(bean, p.getName())));
			}
			vals.add(oldId);
			s.execute(sb.append(" WHERE ").append(id.getFieldName()).append("=?").toString(), vals.toArray());
			if (newId != null && !newId.equals(oldId)) {
				s.execute("UPDATE " + e.getTable() + " SET " + up.getFieldName() + "=? WHERE " + up.getFieldName() + "=?", newId, oldId);
				for (Property p : upids)
					s.execute("UPDATE " + e.getTable() + " SET " + p.getFieldName() + "=? WHERE " + p.getFieldName() + "=?", newId, oldId);
			}
			refreshLeaf(newId == null ? oldId : newId);
			refreshLeaf(ORMUtil.getValue(bean, up.getName()));
			refreshLeaf(oldParent);
		}

		public QueryResult<T> listChildren(String parentId, boolean recursive, String sort) {
			return children(parentId, recursive, new Timestamp(System.currentTimeMillis()), sort);
		}

		public T add(T bean) {
			if (sc()) {
				if (ORMUtil.getValue(bean, from.getName()) == null)
					ORMUtil.setValue(bean, from.getName(), Calendar.getInstance());
				if (ORMUtil.getValue(bean, to.getName()) == null)
					ORMUtil.setValue(bean, to.getName(), ORMUtil.date2Calendar(MAX_DATE));
			}
			s.insert(e, bean);
			return bean;
		}

		public void update(T bean) {
			if (!sc()) {
				update(String.valueOf(ORMUtil.getValue(bean, id.getName())), bean);
				return;
			}
			Object nodeId = ORMUtil.getValue(bean, id.getName()), oldParent = parentOf(String.valueOf(nodeId));
			long now = System.currentTimeMillis();
			Timestamp ts = new Timestamp(now);
			s.execute("UPDATE " + e.getTable() + " SET " + to.getFieldName() + "=? WHERE " + id.getFieldName() + "=?" + valid(null),
					new Timestamp(now - 1), nodeId, ts, ts);
			ORMUtil.setValue(bean, from.getName(), ORMUtil.date2Calendar(ts));
			ORMUtil.setValue(bean, to.getName(), ORMUtil.date2Calendar(MAX_DATE));
			s.insert(e, bean);
			refreshLeaf(nodeId);
			refreshLeaf(oldParent);
		}

		public T get(String nodeId, long dateMillis) {
			Timestamp at = new Timestamp(dateMillis);
			List<T> l = q.select(id.getName() + "=?" + (sc() ? " and " + from.getName() + "<=? and " + to.getName() + ">=?" : ""), null, null,
					params(at, nodeId)).list(0, 1);
			return l.isEmpty() ? null : l.get(0);
		}

		public QueryResult<T> get(String nodeId) {
			return q.select(id.getName() + "=?", sc() ? from.getName() + "=false" : null, null, nodeId);
		}

		public QueryResult<T> listChildren(String parentId, boolean recursive, long dateMillis, String sort) {
			return children(parentId, recursive, new Timestamp(dateMillis), sort);
		}
	}
}
