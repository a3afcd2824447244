/*
 * Groups the child records of one parent into virtual organisations by code prefix.
 * getBrowseVOrgSql or getBrowseScVOrgSql builds the grouping SQL, browse wraps it in a
 * QueryResultImpl, and toObject turns each (code, count) row into a VirtualOrg. The caption comes
 * from codegroup and the parent is orgid.
 */
package com.mellavex.eacl.org;

import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.impl.QueryExecuter;
import com.mellavex.jdbc.orm.impl.QueryResultImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

public class VOrgQueryExecuter<Org> extends QueryExecuter<Org> {

	/**
	 * Both come from the constructor and are applied to every row: codegroup to look up the
	 * caption, orgid as the parent id.
	 */
	private String codegroup;
	private String orgid;

	public VOrgQueryExecuter(Session session, EntityInfo<Org> entity,
			String codegroup, String orgid) {
		super(session, entity);
		this.codegroup = codegroup;
		this.orgid = orgid;
	}

	@Override
	public QueryResult<VirtualOrg> browse(String sql, Object... params) {
		// The raw cast is needed because QueryResultImpl is typed by the entity while the rows it
		// yields are VirtualOrg objects.
		return (QueryResult) new QueryResultImpl(this, sql, params);
	}

	@Override
	protected Object toObject(ResultSet rs) {
		// If reading a column throws, code stays null and childNum stays 0, so the row becomes
		// null.
		String code = null;
		int childNum = 0;
		try {
			code = rs.getString(1);
			childNum = rs.getInt(2);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		String caption = OrgUtil.getTextByCode(codegroup, code);
		// Only a positive count produces a VirtualOrg. Otherwise the row maps to null.
		if (childNum > 0) {
			VirtualOrg org = new VirtualOrg(code, caption, childNum, orgid);
			return org;
		} else {
			return null;
		}
	}

	/**
	 * Builds the shared head of both queries: a CASE that maps the category field to the first
	 * code whose prefix matches. With codes "11,12" on column dept it gives "select t2.dept,
	 * count(*) from ( select (case when t1.dept like '11%' then '11' when t1.dept like '12%' then
	 * '12' end ) dept". Rows that match no code get NULL. An empty codes string splits to one
	 * empty code, so like '%' matches every non-null value.
	 */
	private StringBuffer getTogetherBrowseVOrgSql(Category category) {
		StringBuffer sqlbuf = new StringBuffer();
		String categoryField = entity
				.getProperty(category.getCategoryField()).getFieldName();
		sqlbuf.append(" select t2." + categoryField + ", count(*) from (");
		sqlbuf.append(" select (case ");
		String codestr = category.getCodes();
		String[] codes = codestr.split(",");
		for (int i = 0; i < codes.length; i++) {
			sqlbuf
					.append(" when t1." + categoryField + " like '" + codes[i]
							+ "%'");
			sqlbuf.append(" then '" + codes[i] + "'");
			if (i == codes.length - 1) {
				sqlbuf.append(" end ");
			}
		}
		sqlbuf.append(" ) " + categoryField);
		
		return sqlbuf;
	}
	
	/**
	 * Takes one bind parameter, the parent id. It counts the children per matched code and orders
	 * the rows by code.
	 */
	public String getBrowseVOrgSql(Category category) {
		StringBuffer sqlbuf = getTogetherBrowseVOrgSql(category);
		String categoryField = entity
				.getProperty(category.getCategoryField()).getFieldName();
		sqlbuf.append(" from " + entity.getTable() + " t1 where t1."
				+ entity.getProperty("parentId").getFieldName()+"=?) t2 ");
				
		sqlbuf.append(" group by t2." + categoryField + " order by t2." + categoryField);
		return sqlbuf.toString();
	}
	
	
	/**
	 * Takes three bind parameters in order: the parent id, a date that todate must be at or after,
	 * and a date that fromdate must be at or before. Only records whose period covers those dates
	 * are counted.
	 */
	public String getBrowseScVOrgSql(Category category) {
		StringBuffer sqlbuf =getTogetherBrowseVOrgSql(category);
		String categoryField = entity
				.getProperty(category.getCategoryField()).getFieldName();
		sqlbuf.append(" from " + entity.getTable() + " t1 where t1."
				+ entity.getProperty("parentId").getFieldName()+"=? and "
				+"t1."+entity.getProperty("todate").getFieldName() 
				+">=? and "
				+"t1."+entity.getProperty("fromdate").getFieldName() 
				+"<=?) t2 ");
	
		sqlbuf.append(" group by t2." + categoryField + " order by t2." + categoryField);
		return sqlbuf.toString();
	}
}
