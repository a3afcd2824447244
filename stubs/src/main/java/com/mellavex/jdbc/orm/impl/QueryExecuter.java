// Stand-in for the platform's ORM query executer.
package com.mellavex.jdbc.orm.impl;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.jdbc.orm.Query;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.util.exp.Expression;

/** Runs entity queries on a session and maps rows to beans by column label = field name. */
public class QueryExecuter<T> implements Query<T> {
	protected EntityInfo<T> entity;
	private final SessionImpl session;
	Class<?> beanClass;
	private Map<String, Property> byField;

	public QueryExecuter(Session session, EntityInfo<T> entity) {
		this.session = (SessionImpl) session;
		this.entity = entity;
		this.beanClass = entity.getBean();
	}

	public QueryResult<T> query(Expression cond, String sort, Object... params) {
		return query(cond, sort, null, params);
	}

	public QueryResult<T> query(Expression cond, String sort, String[] propNames, Object... params) {
		return select(cond == null ? null : cond.toString(), sort, propNames, params);
	}

	/** SELECT of the given properties (all when null) WHERE cond (text over property names) ORDER BY sort. */
	@SuppressWarnings("unchecked")
	public QueryResult<T> select(String cond, String sort, String[] propNames, Object... params) {
		StringBuilder sb = new StringBuilder("SELECT ");
		List<Property> props = entity.getProperties();
		if (propNames == null || propNames.length == 0)
			for (int i = 0; i < props.size(); i++)
				sb.append(i > 0 ? ", " : "").append(props.get(i).getFieldName());
		else
			for (int i = 0; i < propNames.length; i++) {
				Property p = entity.getPropertyIgoreCase(propNames[i]);
				if (p == null)
					throw new ORMException("com.mellavex.jdbc.orm.queryexecuter.noprop", "实体{0}没有属性{1}", new Object[] { entity.getEntityName(), propNames[i] });
				sb.append(i > 0 ? ", " : "").append(p.getFieldName());
			}
		sb.append(" FROM ").append(entity.getTable());
		String where = ORMUtil.toSql(entity, cond);
		if (where.length() > 0)
			sb.append(" WHERE ").append(where);
		sb.append(ORMUtil.orderBy(entity, sort));
		return new QueryResultImpl<>(this, sb.toString(), params);
	}

	public T get(Object id) {
		Property pk = entity.getPrimaryKey();
		if (pk == null)
			throw new ORMException("com.mellavex.jdbc.orm.queryexecuter.nopk", "实体{0}没有主键", new Object[] { entity.getEntityName() });
		List<T> l = select(pk.getName() + "=?", null, null, id).list(0, 1);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The SQL WHERE fragment (over field names) of a condition over property names; "1=1" when empty. */
	public String getSql(Expression cond) {
		String s = cond == null ? "" : ORMUtil.toSql(entity, cond.toString());
		return s.length() == 0 ? "1=1" : s;
	}

	/** Raw SQL with ? parameters; each row goes through toObject. */
	@SuppressWarnings("rawtypes")
	public QueryResult browse(String sql, Object... params) {
		return new QueryResultImpl<T>(this, sql, params);
	}

	/** A new bean of the entity filled from the columns whose labels are mapped field names. */
	protected Object toObject(ResultSet rs) {
		try {
			if (byField == null) {
				Map<String, Property> m = new HashMap<>();
				for (Property p : entity.getProperties())
					m.put(p.getFieldName().toUpperCase(Locale.ROOT), p);
				byField = m;
			}
			Constructor<?> c = beanClass.getDeclaredConstructor();
			c.setAccessible(true);
			Object bean = c.newInstance();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Property p = byField.get(md.getColumnLabel(i).toUpperCase(Locale.ROOT));
				if (p != null)
					ORMUtil.setValue(bean, p.getName(), ORMUtil.fromDb(p, ORMUtil.readColumn(rs, i)));
			}
			return bean;
		} catch (ORMException e) {
			throw e;
		} catch (Exception e) {
			throw new ORMException("com.mellavex.jdbc.orm.queryexecuter.tobeanfail", "读取实体{0}的数据失败", new Object[] { entity.getEntityName() });
		}
	}

	Connection conn() {
		return session.conn();
	}

	void release(Connection c) {
		session.release(c);
	}

	static ORMException wrap(SQLException e, String sql) {
		ORMException ex = new ORMException("com.mellavex.jdbc.orm.sqlfail", "执行SQL失败：{0}\n{1}", new Object[] { e.getMessage(), sql });
		ex.initCause(e);
		return ex;
	}
}
