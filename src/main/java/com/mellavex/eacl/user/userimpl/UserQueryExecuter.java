/*
 * Builds SQL text that reads users together with their organisation relations, and turns result
 * rows into User objects carrying an orgid and an org caption. Every builder starts from
 * baseStringBuffer, which lists the core user columns under alias t1. It then appends the extended
 * properties from UserEntityInfoBean and the relation columns under alias t2 or t3, so entity must
 * be a UserEntityInfoBean. Table and column names are looked up through the two EntityInfo
 * mappings by property name. toObject runs once per row and fills the org data through an
 * OrgService lookup.
 */
package com.mellavex.eacl.user.userimpl;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.ukey.UkeyService;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.eacl.user.UserProperty;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.impl.QueryExecuter;
import com.mellavex.util.exp.Expression;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

public class UserQueryExecuter extends QueryExecuter<User>{

	/**
	 * Mapping for the user-organisation relation. It is used next to the inherited user mapping
	 * entity to resolve the join table and its columns.
	 */
	private EntityInfo<UserOrg> userogEntity;
	public UserQueryExecuter(Session session, EntityInfo<User> entity,EntityInfo<UserOrg> userogEntity) {
		super(session, entity);
		this.userogEntity = userogEntity;
	}
	
	@Override
	public QueryResult<User> browse(String sql, Object... params)
	{
		return super.browse(sql, params);
	}
	
	private String getUserFieldByName(String name){
		return entity.getProperty(name).getFieldName();
	}
	
	private String getUserTableName(){
		return entity.getTable();
	}
	
	private String getUserOrgFieldByName(String name){
		return userogEntity.getProperty(name).getFieldName();
	}
	
	private String getUserOrgTableName(){
		return userogEntity.getTable();
	}
	
	public QueryResult<User> browse(String sql, Expression exp, Object... params)
	{
		// The condition from exp is added with AND, so sql must already contain a WHERE clause.
		// params must supply the placeholders of sql followed by those of exp, in that order.
		String where = super.getSql(exp);
		sql = sql + " AND "+where;
		return super.browse(sql, params);
	}

	private StringBuffer baseStringBuffer(){
		StringBuffer sqlbuf = new StringBuffer();
		// The nine core user columns, all qualified with t1, so every query built on this must
		// alias the user table as t1.
		sqlbuf.append(" SELECT ").append("t1." + getUserFieldByName("userid"));
		sqlbuf.append(",").append("t1." + getUserFieldByName("caption"));
		sqlbuf.append(",").append("t1." + getUserFieldByName("password"));
		sqlbuf.append(",").append("t1." + getUserFieldByName("enabled"));
		sqlbuf.append(",").append("t1." + getUserFieldByName("email"));
		sqlbuf.append(",").append("t1." + getUserFieldByName("tel"));
		sqlbuf.append(",").append("t1." + getUserFieldByName("lastmodifytime"));
		sqlbuf.append(",").append("t1." + getUserFieldByName("lastpwdmodifytime"));
		sqlbuf.append(",").append("t1." + getUserFieldByName("effectivedate"));
		
		// The ukey column is added only when the UkeyService bean reports ukey use, so the
		// selected column list varies with that setting.
		UkeyService service = SpringContextHolder.getBean(UkeyService.class);
		if(service.isUseUkey()) {
			sqlbuf.append(",").append("t1." + getUserFieldByName("ukey"));
		}
		

		return sqlbuf ;
	}
	
	public String getQueryUserSql(){
		StringBuffer sqlbuf =baseStringBuffer();
		
		// Extended properties are appended by their raw field name after the core columns, in
		// iterator order.
		Iterator<UserProperty> propertiesIt= ((UserEntityInfoBean)entity).getExtProperties();
		while(propertiesIt.hasNext()) {
			UserProperty property = propertiesIt.next();
			sqlbuf.append(",").append("t1."+property.getFieldName());
		}
		
		sqlbuf.append(",").append("t3." + getUserOrgFieldByName("orgid"));
		sqlbuf.append(",").append("t3."+getUserOrgFieldByName("orgcaption"));
		sqlbuf.append(" FROM ").append(userogEntity.getTable()).append(" t3,");
		sqlbuf.append(entity.getTable()).append(" t1 ");
		// Implicit join that keeps only relations whose isprime column holds '1', so the row
		// carries the user's main organisation. The single placeholder takes the userid.
		sqlbuf.append(" WHERE ").append("t3."+getUserOrgFieldByName("isprime")).append("='").append(1).append("'");
		sqlbuf.append(" AND ").append("t3."+getUserOrgFieldByName("userid")).append("=").append("t1."+getUserFieldByName("userid"));
		sqlbuf.append(" AND ").append("t1."+getUserFieldByName("userid")).append("=?");

		return sqlbuf.toString();
	}
	
	
	public String getQueryUserByUkeySql(){
		StringBuffer sqlbuf =baseStringBuffer();
		
		Iterator<UserProperty> propertiesIt= ((UserEntityInfoBean)entity).getExtProperties();
		while(propertiesIt.hasNext()) {
			UserProperty property = propertiesIt.next();
			sqlbuf.append(",").append("t1."+property.getFieldName());
		}
		
		sqlbuf.append(",").append("t3." + getUserOrgFieldByName("orgid"));
		sqlbuf.append(",").append("t3."+getUserOrgFieldByName("orgcaption"));
		sqlbuf.append(" FROM ").append(userogEntity.getTable()).append(" t3,");
		sqlbuf.append(entity.getTable()).append(" t1 ");
		sqlbuf.append(" WHERE ").append("t3."+getUserOrgFieldByName("isprime")).append("='").append(1).append("'");
		sqlbuf.append(" AND ").append("t3."+getUserOrgFieldByName("userid")).append("=").append("t1."+getUserFieldByName("userid"));
		// Same shape as getQueryUserSql, but the placeholder matches the ukey column, so the user
		// is found by key instead of by id.
		sqlbuf.append(" AND ").append("t1."+getUserFieldByName("ukey")).append("=?");

		return sqlbuf.toString();
	}
	
	
	
	public String getBrowseUserSql(){
		StringBuffer sqlbuf =baseStringBuffer();
		Iterator<UserProperty> propertiesIt= ((UserEntityInfoBean)entity).getExtProperties();
		while(propertiesIt.hasNext()) {
			UserProperty property = propertiesIt.next();
			sqlbuf.append(",").append("t1."+property.getFieldName());
		}
		// Only orgid is selected from the relation here. With no isprime filter, every user in the
		// org given by the placeholder appears, whether or not it is their main org.
		sqlbuf.append(",").append("t2." + getUserOrgFieldByName("orgid"));
		sqlbuf.append(" FROM ").append(entity.getTable());
		sqlbuf.append(" t1 INNER JOIN ").append(userogEntity.getTable()).append(" t2 ");
		sqlbuf.append(" ON t1.").append(getUserFieldByName("userid")).append("=").append("t2.").append(getUserOrgFieldByName("userid"));
		sqlbuf.append(" WHERE t2.").append(getUserOrgFieldByName("orgid")).append("=?");
		sqlbuf.append(" ORDER BY t1.").append(getUserFieldByName("userid"));

		return sqlbuf.toString();
	}
	
	/**
	 * 查询全部
	 * 
	 * @return
	 */
	public String getBrowseAllUserSql(){
		StringBuffer sqlbuf =baseStringBuffer();
		Iterator<UserProperty> propertiesIt= ((UserEntityInfoBean)entity).getExtProperties();
		while(propertiesIt.hasNext()) {
			UserProperty property = propertiesIt.next();
			sqlbuf.append(",").append("t1."+property.getFieldName());
		}
		// With no filter on isprime, a user in several organisations appears once per relation,
		// and sorting by userid keeps those rows together.
		sqlbuf.append(",").append("t2." + getUserOrgFieldByName("orgid"));
		sqlbuf.append(",").append("t2."+getUserOrgFieldByName("orgcaption"));
		sqlbuf.append(" FROM ").append(getUserTableName());
		sqlbuf.append(" t1 INNER JOIN ").append(getUserOrgTableName()).append(" t2 ");
		sqlbuf.append(" ON t1.").append(getUserFieldByName("userid")).append("=").append("t2.").append(getUserOrgFieldByName("userid"));
		sqlbuf.append(" ORDER BY t1.").append(getUserFieldByName("userid"));

		return sqlbuf.toString();
	}
	public String getBrowseEnableUserSql(){
		StringBuffer sqlbuf =baseStringBuffer();
		Iterator<UserProperty> propertiesIt= ((UserEntityInfoBean)entity).getExtProperties();
		while(propertiesIt.hasNext()) {
			UserProperty property = propertiesIt.next();
			sqlbuf.append(",").append("t1."+property.getFieldName());
		}
		sqlbuf.append(",").append("t2." + getUserOrgFieldByName("orgid"));
		sqlbuf.append(",").append("t2."+getUserOrgFieldByName("orgcaption"));
		sqlbuf.append(" FROM ").append(getUserTableName());
		sqlbuf.append(" t1 INNER JOIN ").append(getUserOrgTableName()).append(" t2 ");
		sqlbuf.append(" ON t1.").append(getUserFieldByName("userid")).append("=").append("t2.").append(getUserOrgFieldByName("userid"));
		// Same as getBrowseAllUserSql, plus one placeholder for the enabled column.
		sqlbuf.append(" WHERE t1.").append(getUserFieldByName("enabled")).append("=?");
		sqlbuf.append(" ORDER BY t1.").append(getUserFieldByName("userid"));

		return sqlbuf.toString();
	}

	public String getSearchUserSql(){
		StringBuffer sqlbuf =baseStringBuffer();
		Iterator<UserProperty> propertiesIt= ((UserEntityInfoBean)entity).getExtProperties();
		while(propertiesIt.hasNext()) {
			UserProperty property = propertiesIt.next();
			sqlbuf.append(",").append("t1."+property.getFieldName());
		}
		sqlbuf.append(",").append("t2."+ getUserOrgFieldByName("orgid"));
		sqlbuf.append(",").append("t2."+getUserOrgFieldByName("orgcaption"));
		sqlbuf.append(" FROM ").append(getUserTableName());
		sqlbuf.append(" t1 INNER JOIN ").append(getUserOrgTableName()).append(" t2 ");
		sqlbuf.append(" ON t1.").append(getUserFieldByName("userid")).append("=").append("t2.").append(getUserOrgFieldByName("userid"));
		// Takes two placeholders, both LIKE patterns: the first for userid and the second for
		// caption, and the caller supplies any wildcards. The parentheses make the OR bind before
		// the isprime filter, so only main-org rows match.
		sqlbuf.append(" WHERE (t1.").append(getUserFieldByName("userid")).append(" LIKE ? ");
		sqlbuf.append(" OR t1.").append(getUserFieldByName("caption")).append(" LIKE ?)");
		sqlbuf.append(" AND t2.").append(getUserOrgFieldByName("isprime")).append("='").append(1).append("'");
		return sqlbuf.toString();
	}

	@Override
	protected Object toObject(ResultSet rs) {		
		// The parent maps the user columns. The org fields are then set from the relation's orgid
		// column, read by its bare field name rather than its alias.
		User user=(User)super.toObject(rs);
	    String orgid=null;
	    String orgcaption=null;
	    try {
			orgid=rs.getString(getUserOrgFieldByName("orgid"));
			
			// The caption comes from an OrgService lookup on orgid, not from the selected
			// orgcaption column. If no org is found, the caption stays null.
			UserOrgServiceFactory serviceFactory=SpringContextHolder.getBean("userOrgServiceFactory", UserOrgServiceFactory.class);
			
			OrgService orgService = serviceFactory.getOrgService();
			Org ownerOrg=orgService.query(null,orgid,false);
			if(ownerOrg!=null) {
				orgcaption=ownerOrg.getCaption();
			}
		} catch (SQLException e) {
			
		}
		// If reading the column threw SQLException, both orgid and orgcaption are still null and
		// are written as null.
		user.setOrgid(orgid);
		user.setOrgcaption(orgcaption);
		
		return user;
	}
}
