// Stand-in for the platform's lazy query result.
package com.mellavex.jdbc.orm.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.mellavex.jdbc.orm.QueryResult;

/** Runs its SQL on the executer's session when asked, mapping rows through the executer's toObject. */
public class QueryResultImpl<T> implements QueryResult<T> {
	private final QueryExecuter<?> ex;
	private final String sql;
	private final Object[] params;

	public QueryResultImpl(QueryExecuter<?> ex, String sql, Object[] params) {
		this.ex = ex;
		this.sql = sql;
		this.params = params;
	}

	@SuppressWarnings("unchecked")
	public List<T> list(int start, int count) {
		List<T> l = new ArrayList<>();
		Connection c = ex.conn();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ORMUtil.setParams(ps, 1, params);
			start = Math.max(start, 0);
			if (count >= 0)
				ps.setMaxRows(start + count);
			if (count == 0)
				return l;
			try (ResultSet rs = ps.executeQuery()) {
				for (int i = 0; rs.next(); i++)
					if (i >= start) {
						Object o = ex.toObject(rs);
						if (o != null)
							l.add((T) o);
					}
			}
			return l;
		} catch (SQLException e) {
			throw QueryExecuter.wrap(e, sql);
		} finally {
			ex.release(c);
		}
	}

	public int calcTotalCount() {
		String s = "SELECT COUNT(*) FROM (" + sql + ") T_CNT_";
		Connection c = ex.conn();
		try (PreparedStatement ps = c.prepareStatement(s)) {
			ORMUtil.setParams(ps, 1, params);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (SQLException e) {
			throw QueryExecuter.wrap(e, s);
		} finally {
			ex.release(c);
		}
	}
}
