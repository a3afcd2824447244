/*
 * Stores organisations as a slowly changing tree, where each organisation can have several
 * versions and each version is valid from its fromdate to its todate. Reads pick the version valid
 * at the date carried by an OrgContext, or at the current time when no context is given. Adds,
 * updates, deletes, child listing and history all go through an SCTreeHelper built for the current
 * session. The class also creates a view of the versions valid at a far-future date, and it can
 * rebuild an older table that lacks the two date columns, filling in dates for the existing rows.
 */
package com.mellavex.eacl.org.sctree;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.org.AbstractOrgRepository;
import com.mellavex.eacl.org.Category;
import com.mellavex.eacl.org.OrgConditionParams;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.VOrgQueryExecuter;
import com.mellavex.eacl.org.VirtualOrg;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.Condition;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.jdbc.dialect.DbDefiner;
import com.mellavex.jdbc.dialect.Dialect;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.jdbc.orm.Query;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.cache.ORMCacheManager;
import com.mellavex.jdbc.orm.helper.HelperFactory;
import com.mellavex.jdbc.orm.helper.SCTreeEntityInfo;
import com.mellavex.jdbc.orm.helper.SCTreeHelper;
import com.mellavex.jdbc.orm.impl.SessionImpl;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

/**
 * 缓慢变化的机构数据访问类
 *
 */
@Component("OrgScTreeRepository")
@Scope("prototype")
@ApplicationRepository(path = "/config/org/org-sctree-mapping.xml")
public class OrgScTreeRepository extends AbstractOrgRepository {
	/**
	 * 默认创建时间
	 */
	private final static String DEFAULT_CREATE_TIME = "2000-01-01 00:00:00";
	@Override
	protected EntityInfo<Org> buildEntityInfo(Document doc) {
		// The SC parser's bean adds the slowly-change node with the fromdate and todate property
		// names, which the date-based queries below depend on.
		return new SCOrgTreeEntityInfoParser(doc).parse();
	}
	@Override
	protected void createOrgView() throws SQLException {
		// The session and its connection are closed in nested finally blocks, so both are released
		// even if the view DDL fails.
		Session session = entityInfoManager.getSessionFactory().openSession();
		try {
			DbDefiner def = ((SessionImpl) session).getDbDefiner();
			Connection conn = session.getConnection();
			try {
				
				String viewName = getOrgViewName();
				// An existing view is dropped first, so its column list always matches the current
				// entity properties.
				if (def.viewExists(conn, viewName))
					def.dropView(conn, viewName);
				// 有效期自动加最大时间范围条件
				EntityInfo<Org> entity= getEntityInfo();
				List<Property> properties = entity.getProperties();
				int size = properties.size();
				// Builds a select over every mapped column in property order, for example " select
				// orgid,caption,... from <table> where ...".
				StringBuffer sql = new StringBuffer(" select ");
				for (int i = 0; i < size; i++) {
					sql.append(properties.get(i).getFieldName());
					if(i<size-1)
						sql.append(",");
				}
				sql.append(" from ").append(entity.getTable()).append(" where ");
				Dialect dl = ((SessionImpl)session).getDialect();
				// The same timestamp is used for both bounds, so the view keeps only the versions
				// whose range covers that moment. Rows that repairData writes have a todate of
				// 2099-12-31 23:59:59, which passes the todate test.
				String date = dl.funcToDateTime("2099-12-30 23:59:59");
				sql.append(entity.getProperty("fromdate").getFieldName()).append(" <= ").append(date);
				sql.append( " and ").append(entity.getProperty("todate").getFieldName()).append(" >= ").append(date);
				def.createView(conn, viewName, null, sql.toString());
			} finally {
				conn.close();
			}
		} finally {
			session.close();
		}
	}
	@Override
	public Org add(Org org) {
		SCTreeHelper<Org>  executer = getSCHelper(getCurrentSession());
		org =  executer.add(org);
		return org;
	}
	@Override
	public void delete(OrgContext context, String orgid) {
		SCTreeHelper<Org>  executer = getSCHelper(getCurrentSession());
		// The second argument is passed as false, and the context is not used here.
		executer.delete(orgid, false);
	}
	@Override
	public void modify(Org org) {
		SCTreeHelper<Org>  executer = getSCHelper(getCurrentSession());
		executer.update(org);
	}
	@Override
	public Org query(OrgContext context, String orgid, boolean throwIfNotExists) {
		SCTreeHelper<Org>  executer = getSCHelper(getCurrentSession());
		// Without a context, a fresh OrgContext supplies the date that picks which version of the
		// organisation is returned.
		if(context == null)
			context = new OrgContext();
		Org org = executer.get(orgid, context.getDate());
		// A missing organisation returns null unless throwIfNotExists is set, in which case a
		// runtime exception is raised with the orgid as its message argument.
		if (org == null && throwIfNotExists) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.sctree.orgsctreerepository.orgisnotexit",
					"\u673a\u6784\u4ee3\u7801\uff1a{0}\u4e0d\u5b58\u5728\uff01", new Object[] { orgid });
		}
		return org;
	}
	@Override
	public void repairData() throws Exception {
		EntityInfo<Org> scOrgEntityInfo = getEntityInfo();
		String fromdateField = scOrgEntityInfo.getProperty("fromdate").getFieldName();
		String todateField = scOrgEntityInfo.getProperty("todate").getFieldName();
		String tablename = getTableName();
		Session session = entityInfoManager.getSessionFactory().openSession();
		try {
			DbDefiner def = ((SessionImpl)session).getDbDefiner();
			Connection conn = session.getConnection();
			try {
				// 表不存在或已有fromdate和todate字段时不需要修复数据
				if (!def.tableOrViewExists(conn, tablename) 
						|| def.colExists(conn, tablename, fromdateField) 
						&& def.colExists(conn, tablename, todateField)) {
					// 表结构不对的话修复表结构
					repairOrgTable(def, conn);
					return;
				}
	
				// 缺少fromdate和todate的表需要重建
				// 首先把当前表重命名为临时表
				String temptable = tablename + "_";
				if (def.tableExists(conn, null, temptable))
					def.dropTable(conn, null, temptable);
				def.renameTable(conn, tablename, temptable);
				try {
					// 创建新的表
					repairOrgTable(def, conn);
					
					try {
						// 把原来的数据重新导入
						Dialect dialect = ((SessionImpl)session).getDialect();
						String sql = getRepairDataSql(dialect, fromdateField, todateField, temptable);
						Statement stat = conn.createStatement();
						try {
							stat.executeUpdate(sql);
						} finally {
							stat.close();
						}
					} catch (Exception e) {
						// 修复数据失败后，删除新建的表
						def.dropTable(conn, null, tablename);
						throw e;
					}
					
					// 删除临时表
					def.dropTable(conn, null, temptable);
					
					// 修复成功以后，清理实体的缓存，不然可能刷新不到新的结构
					ORMCacheManager.getInstance().clearCache(null, getEntityName());
				} catch (Exception e) {
					// 还原原来的表名
					def.renameTable(conn, temptable, tablename);
					throw e;
				}
	
			} finally {
				conn.close();
			}
		} finally {
			session.close();
		}
	}
	/**
	 * 按指定日期浏览机构的子机构，结果按分页返回
	 */
	@Override
	public PageResult<Org> browseOrgs(OrgContext context, String orgid, boolean rec, boolean isRoot,
			PageRequest pageRequest) {
		SCTreeHelper<Org> scTreeHelper = getSCHelper(getCurrentSession());
		// 获取根节点时使用根节点的上级id
		if (isRoot)
			orgid = OrgUtil.getRootUpId();
		QueryResult<Org> result = scTreeHelper.listChildren(orgid, rec, context == null ? System.currentTimeMillis()
				: context.getDate(), getSortContdtions());
		
		// In count-only mode the page carries no rows, only the total from calcTotalCount.
		if (context != null && context.isOnlyCnt()) {
			return new PageResult<Org>(null, result.calcTotalCount());
		}
		return new PageResult<Org>(result, pageRequest);
	}
	/**
	 * 浏览虚拟机构，只查询在当前日期有效的机构
	 */
	@Override
	public PageResult<VirtualOrg> browseVOrg(OrgContext context, String orgid, PageRequest pageRequest) {
			//获取当前虚拟树根机构的类型
			Category category = getMatchCategory(context, orgid);
			VOrgQueryExecuter<Org> orgQueryExecuter = new VOrgQueryExecuter<Org>(getCurrentSession(), getEntityInfo(),
					category.getCodegroup(), orgid);
			String sql = orgQueryExecuter.getBrowseScVOrgSql(category);
			if (context == null)
				context = new OrgContext();
			Timestamp curDate = new Timestamp(context.getDate());
			//虚拟树的浏览时间为当前有效的
			QueryResult<VirtualOrg> result = orgQueryExecuter.browse(sql, orgid, curDate, curDate);
			return new PageResult<VirtualOrg>(result, pageRequest);
	}
	@Override
	public PageResult<Org> browseOrgByVid(OrgContext context, String orgid, String vorgid, PageRequest pageRequest) {
		//获取当前虚拟树根机构的类型
		Category category = getMatchCategory(context, orgid);
		Query<Org> executer = getCurrentSession().createQuery(Org.class, getEntityInfo().getEntityName());
		QueryResult<Org> result = null;
		if (context == null)
			context = new OrgContext();
		Timestamp curDate = new Timestamp(context.getDate());
		StringBuffer condition = new StringBuffer();
		if (!StrFunc.isNull(vorgid)) {
			// 首先保证虚拟机构的级别和codegroup相等
			condition.append(" left(").append(category.getCategoryField()).append(", ").append(vorgid.length())
					.append(")=? and ").append("parentId").append("=? and ").append("fromdate")
					.append(" <=? and ").append("todate").append(">=?");
			result = executer.query(new Expression(condition.toString()), getSortContdtions(), null, new Object[] {
					vorgid, orgid, curDate, curDate });
		} else {
			// 查出orgid的子机构，这些子机构的代码前缀不在类型的codes中
			String[] codes = category.getCodes().split(",");
			// With codes "01,02" each child is kept only if left(field, 2) is neither '01' nor
			// '02'. These are the children that belong to no virtual organisation of the category.
			for (int i = 0; i < codes.length; i++) {
				condition.append(" left(" + category.getCategoryField() + ", " + codes[i].length() + ")<>'"
						+ codes[i] + "'").append(" and ");
			}
			condition.append(" parentId=? and fromdate <=? and todate>=?");
			result = executer.query(new Expression(condition.toString()), getSortContdtions(), null, new Object[] {
					orgid, curDate, curDate });
		}
		return new PageResult<Org>(result, pageRequest);
	}

	@Override
	public PageResult<Org> search(OrgConditionParams param, OrgContext context, PageRequest pageRequest) {
		if(param == null)
			param = new OrgConditionParams();
		if(context == null)
			context = new OrgContext();
		Timestamp cal = new Timestamp(context.getDate());
		// Both conditions compare against the context date, so the inherited search sees only the
		// versions valid on that day.
		param.addCondition(new Condition("fromdate", true, 3, cal));
		param.addCondition(new Condition("todate", true, 0, cal));
		return super.search(param, context, pageRequest);
	}
	@Override
	public PageResult<Org> queryHistory(String orgid, PageRequest pageRequest) {
		SCTreeHelper<Org>  executer = getSCHelper(getCurrentSession());
		// Returns every version of the organisation, not only the current one.
		QueryResult<Org> result = executer.get(orgid);
		return new PageResult<Org>(result, pageRequest);
	}
	/**
	 * 缓慢变化机构模糊查询机构代码、名称
	 * 且必须在有效期内
	 */
	@Override
	public PageResult<Org> search(String text, OrgContext context, PageRequest pageRequest) {
		Timestamp curDate = new Timestamp(context == null ? System.currentTimeMillis() : context.getDate());
		// The text is wrapped in % on both sides, so it matches anywhere within the orgid or the
		// caption.
		String fuzzy = "%" + text + "%";
		Query<Org> executer = getCurrentSession().createQuery(Org.class, getEntityInfo().getEntityName());
		QueryResult<Org> result = executer.query(new Expression(" ( orgid like ? or caption like ? ) AND ( fromdate <=? and todate>=?)"), null,
				new Object[] { fuzzy, fuzzy, curDate, curDate });
		return new PageResult<Org>(result, pageRequest);
	}
	private SCTreeHelper<Org> getSCHelper(Session session) {
		// The cast requires the entity info to be an SCTreeEntityInfo.
		return HelperFactory.getSCTreeHelper(session, (SCTreeEntityInfo)getEntityInfo());
	}
	/**
	 * Produces "insert into <table> (cols) (select ... from <temp> b)". The fromdate column is
	 * derived from createdate, todate is fixed at 2099-12-31 23:59:59, and every other column is
	 * copied from b.
	 */
	private String getRepairDataSql(Dialect dl, String fromdateField, String todateField, String temptable) {
		EntityInfo<Org> orgentity = getEntityInfo();
		StringBuffer sql = new StringBuffer(64);
		sql.append("insert into ").append(orgentity.getTable());
		// Oracle gets the nologging clause to reduce redo during the bulk copy.
		if (dl.getDataBaseInfo().isOracle())
			sql.append(" nologging");
		sql.append(" (");
		List<Property> properties = orgentity.getProperties();
		for (int i = 0; i < properties.size(); i++) {
			if (i > 0)
				sql.append(',');
			sql.append(properties.get(i).getFieldName());
		}
		sql.append(") \n(");
		sql.append("select ");
		for (int i = 0; i < properties.size(); i++) {
			if (i > 0)
				sql.append(',');
			Property property = properties.get(i);
			String field = property.getFieldName();
			if (StrFunc.compareStr(fromdateField, field))
				sql.append(dl.funcCharToDate(getFromDate(dl), "YYYY-MM-DD HH24:MI:SS"));
			else if (StrFunc.compareStr(todateField, field))
				sql.append(dl.funcToDateTime("2099-12-31 23:59:59"));
			else
				sql.append("b.").append(field);
		}
		sql.append(" from ").append(temptable).append(" b)");
		return sql.toString();
	}

	/**
	 * Returns an SQL expression for the start of the archive period that holds the old row's
	 * createdate.
	 */
	private String getFromDate(Dialect dl) {
		String field = getEntityInfo().getProperty("createdate").getFieldName();
	 
		String year = dl.funcDateToChar("b." + field, "YYYY");
		//归档频率
		String freq = getOrgConfig().getFreq();
		String sql = "";

		// With frequency Y and a createdate in 2015, the result is '2015-01-01 00:00:00'.
		if (StrFunc.compareStr("Y", freq)) {
			sql = dl.funcStrCat(year, "'-01-01 00:00:00'");
		} else if (StrFunc.compareStr("Q", freq)) {
			// The quarter is converted to its first month, so quarter 3 gives 3*3-2 = 7, meaning
			// July.
			String q = "(" + dl.funcAsInt(dl.funcDateToChar("b." + field, "Q")) + "*3 - 2)";
			sql = dl.funcStrCat(year, dl.funcStrCat("'-'", dl.funcStrCat(dl.funcAsStr(q), "'-01 00:00:00'")));
		} else {
			// Any frequency other than Y or Q falls back to the first day of the createdate's
			// month.
			String month = dl.funcDateToChar("b." + field, "MM");
			sql = dl.funcStrCat(year, dl.funcStrCat("'-'", dl.funcStrCat(month, "'-01 00:00:00'")));
		}
		// A NULL createdate yields DEFAULT_CREATE_TIME instead of the computed period start.
		return dl.funcIf(field + " is NULL", "'" + DEFAULT_CREATE_TIME + "'", sql);
}
	
}
