// Stand-in for the platform's ORM session over JDBC.
package com.mellavex.jdbc.orm.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.datasource.DataSourceUtils;

import com.mellavex.jdbc.DefaultConnectionFactory;
import com.mellavex.jdbc.dialect.DbDefiner;
import com.mellavex.jdbc.dialect.Dialect;
import com.mellavex.jdbc.orm.Batch;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.jdbc.orm.Query;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.Update;
import com.mellavex.jdbc.orm.helper.TreeEntityInfo;
import com.mellavex.util.exp.Expression;

/**
 * A session holds no connection of its own: each statement takes the data source's connection (the one of the
 * running Spring transaction, if any) and gives it back, so close() has nothing to release.
 */
public class SessionImpl implements Session {
	private final DefaultConnectionFactory cf;
	private final EntityInfoManager mgr;

	public SessionImpl(DefaultConnectionFactory cf, EntityInfoManager mgr) {
		this.cf = cf;
		this.mgr = mgr;
	}

	public DbDefiner getDbDefiner() {
		return cf.getDbDefiner();
	}

	public Dialect getDialect() {
		return cf.getDialect();
	}

	public void close() {
	}

	public Connection getConnection() {
		try {
			return cf.getConnection();
		} catch (SQLException e) {
			throw QueryExecuter.wrap(e, "connect " + cf.getName());
		}
	}

	public Connection conn() {
		return DataSourceUtils.getConnection(cf.getDataSource());
	}

	public void release(Connection c) {
		DataSourceUtils.releaseConnection(c, cf.getDataSource());
	}

	@SuppressWarnings("unchecked")
	public <T> EntityInfo<T> entity(String name) {
		EntityInfo<T> e = mgr.getEntity(name);
		if (e == null)
			throw new ORMException("com.mellavex.jdbc.orm.session.noentity", "实体{0}不存在", new Object[] { name });
		return e;
	}

	/** Runs an update statement with ? parameters and returns the row count. */
	public int execute(String sql, Object... params) {
		Connection c = conn();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ORMUtil.setParams(ps, 1, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw QueryExecuter.wrap(e, sql);
		} finally {
			release(c);
		}
	}

	public <T> Query<T> createQuery(Class<T> bean, String entityName) {
		return query(bean, entity(entityName));
	}

	/** A query on an entity object, which need not be registered. */
	public <T> QueryExecuter<T> query(Class<?> bean, EntityInfo<T> e) {
		QueryExecuter<T> q = new QueryExecuter<>(this, e);
		if (q.beanClass == null)
			q.beanClass = bean;
		return q;
	}

	public <T> Update<T> createUpdate(Class<T> bean, String entityName) {
		EntityInfo<T> e = entity(entityName);
		return new UpdateImpl<>(e);
	}

	public <T> Batch<T> createInsertBatch(Class<T> bean, String entityName, String... props) {
		EntityInfo<T> e = entity(entityName);
		List<Property> ps = props(e, props);
		ps.removeIf(Property::isAutoInc);
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(e.getTable()).append(" (");
		for (int i = 0; i < ps.size(); i++)
			sb.append(i > 0 ? ", " : "").append(ps.get(i).getFieldName());
		sb.append(") VALUES (").append("?, ".repeat(ps.size()).replaceAll(", $", "")).append(')');
		return new BatchImpl<>(sb.toString(), ps);
	}

	public <T> Batch<T> createDeleteBatch(Class<T> bean, String entityName, String... keyProps) {
		EntityInfo<T> e = entity(entityName);
		List<Property> ps = keyProps == null || keyProps.length == 0 ? pk(e) : props(e, keyProps);
		return new BatchImpl<>("DELETE FROM " + e.getTable() + " WHERE " + eqList(ps, " AND "), ps);
	}

	public void add(String entityName, Object bean) {
		insert(entity(entityName), bean);
	}

	/** INSERT of one bean; a tree entity also marks the new row's parent as not a leaf. */
	public void insert(EntityInfo<?> e, Object bean) {
		List<Property> ps = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		for (Property p : e.getProperties()) {
			Object v = ORMUtil.toDb(p, ORMUtil.getValue(bean, p.getName()));
			if (p.isAutoInc() && (v == null || (v instanceof Number && ((Number) v).longValue() == 0)))
				continue;
			ps.add(p);
			vals.add(v);
		}
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(e.getTable()).append(" (");
		for (int i = 0; i < ps.size(); i++)
			sb.append(i > 0 ? ", " : "").append(ps.get(i).getFieldName());
		sb.append(") VALUES (").append("?, ".repeat(ps.size()).replaceAll(", $", "")).append(')');
		execute(sb.toString(), vals.toArray());
		if (e instanceof TreeEntityInfo) {
			TreeEntityInfo<?> t = (TreeEntityInfo<?>) e;
			Property id = e.getPropertyIgoreCase(String.valueOf(t.getIdPropertyName())), up = e.getPropertyIgoreCase(String.valueOf(t.getUpIdPropertyName())),
					bt = e.getPropertyIgoreCase(String.valueOf(t.getBtypePropertyName()));
			Object parent = up == null ? null : ORMUtil.getValue(bean, up.getName());
			if (id != null && bt != null && parent != null && !parent.equals(t.getRootUpid()))
				execute("UPDATE " + e.getTable() + " SET " + bt.getFieldName() + "='0' WHERE " + id.getFieldName() + "=?", parent);
		}
	}

	public void update(String entityName, Object bean, String... props) {
		EntityInfo<?> e = entity(entityName);
		List<Property> keys = pk(e);
		List<Property> ps = props == null || props.length == 0 ? new ArrayList<>(e.getProperties()) : props(e, props);
		ps.removeIf(p -> keys.contains(p) || p.isAutoInc());
		if (ps.isEmpty())
			return;
		List<Object> vals = new ArrayList<>();
		for (Property p : ps)
			vals.add(ORMUtil.toDb(p, ORMUtil.getValue(bean, p.getName())));
		for (Property p : keys)
			vals.add(ORMUtil.toDb(p, ORMUtil.getValue(bean, p.getName())));
		execute("UPDATE " + e.getTable() + " SET " + eqList(ps, ", ") + " WHERE " + eqList(keys, " AND "), vals.toArray());
	}

	public void delete(String entityName) {
		execute("DELETE FROM " + entity(entityName).getTable());
	}

	public int delete(String entityName, Expression cond, Object... params) {
		EntityInfo<?> e = entity(entityName);
		String where = cond == null ? "" : ORMUtil.toSql(e, cond.toString());
		return execute("DELETE FROM " + e.getTable() + (where.length() > 0 ? " WHERE " + where : ""), params);
	}

	private static List<Property> pk(EntityInfo<?> e) {
		List<Property> l = new ArrayList<>();
		if (e.getPrimaryKey() == null)
			throw new ORMException("com.mellavex.jdbc.orm.queryexecuter.nopk", "实体{0}没有主键", new Object[] { e.getEntityName() });
		l.add(e.getPrimaryKey());
		return l;
	}

	private static List<Property> props(EntityInfo<?> e, String[] names) {
		if (names == null || names.length == 0)
			return new ArrayList<>(e.getProperties());
		List<Property> l = new ArrayList<>();
		for (String n : names) {
			Property p = e.getPropertyIgoreCase(n);
			if (p == null)
				throw new ORMException("com.mellavex.jdbc.orm.queryexecuter.noprop", "实体{0}没有属性{1}", new Object[] { e.getEntityName(), n });
			l.add(p);
		}
		return l;
	}

	private static String eqList(List<Property> ps, String sep) {
		StringBuilder sb = new StringBuilder();
		for (Property p : ps)
			sb.append(sb.length() > 0 ? sep : "").append(p.getFieldName()).append("=?");
		return sb.toString();
	}

	private final class UpdateImpl<T> implements Update<T> {
		private final EntityInfo<T> e;
		private final Map<Property, Object> values = new LinkedHashMap<>();
		private String cond;
		private Object[] params;

		UpdateImpl(EntityInfo<T> e) {
			this.e = e;
		}

		public void setCondition(Expression cond, Object... params) {
			this.cond = cond == null ? null : cond.toString();
			this.params = params;
		}

		public void setPropertyValue(String prop, Object value) {
			Property p = props(e, new String[] { prop }).get(0);
			values.put(p, value);
		}

		public int executeUpdate() {
			if (values.isEmpty())
				return 0;
			StringBuilder sb = new StringBuilder("UPDATE ").append(e.getTable()).append(" SET ");
			List<Object> vals = new ArrayList<>();
			boolean first = true;
			for (Map.Entry<Property, Object> en : values.entrySet()) {
				Property p = en.getKey();
				sb.append(first ? "" : ", ");
				first = false;
				if (en.getValue() instanceof Expression)
					sb.append(p.getFieldName()).append(" = ").append(ORMUtil.toSql(e, en.getValue().toString()));
				else {
					sb.append(p.getFieldName()).append(" = ?");
					vals.add(ORMUtil.toDb(p, en.getValue()));
				}
			}
			String where = ORMUtil.toSql(e, cond);
			if (where.length() > 0)
				sb.append(" WHERE ").append(where);
			if (params != null)
				for (Object o : params)
					vals.add(o);
			return execute(sb.toString(), vals.toArray());
		}
	}

	private final class BatchImpl<T> implements Batch<T> {
		private final String sql;
		private final List<Property> props;
		private final List<T> beans = new ArrayList<>();

		BatchImpl(String sql, List<Property> props) {
			this.sql = sql;
			this.props = props;
		}

		public void addBatch(T bean) {
			beans.add(bean);
		}

		public void exectue() {
			if (beans.isEmpty())
				return;
			Connection c = conn();
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				for (T bean : beans) {
					for (int i = 0; i < props.size(); i++)
						ps.setObject(i + 1, ORMUtil.toDb(props.get(i), ORMUtil.getValue(bean, props.get(i).getName())));
					ps.addBatch();
				}
				ps.executeBatch();
				beans.clear();
			} catch (SQLException e) {
				throw QueryExecuter.wrap(e, sql);
			} finally {
				release(c);
			}
		}

		public void close() {
			beans.clear();
		}
	}
}
