/*
 * Base repository for org entities, whose entity info comes from a mapping config file that each
 * subclass turns into an EntityInfo. repairTable drops the org view, repairs the data and then
 * rebuilds the view. The lock methods set the locked flag with ORM updates. The browse methods
 * first pick the enabled category whose expression matches the parent org, then query its
 * children. baseConfig supplies the sort conditions and categories that queries share, and
 * serverChecker supplies the prefix used for the view name.
 */
package com.mellavex.eacl.org;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgConfig;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.eacl.exp.UserOrgExpEvaluateHelper;
import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.repository.ParamUtils;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.jdbc.dialect.DbDefiner;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Query;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.Update;
import com.mellavex.jdbc.orm.helper.XmlWriter;
import com.mellavex.jdbc.orm.impl.SessionImpl;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;

/**
 * 机构dao实现类
 */
public abstract class AbstractOrgRepository extends AbstractRepository<Org> implements OrgRepository {
	private final static Logger SLF4J = LoggerFactory.getLogger(AbstractOrgRepository.class);
	
	@Autowired
	private BaseConfig baseConfig;
	
	@Autowired
	private ServerChecker serverChecker;

	/**
	 * Looks the factory up in the Spring context on every call instead of holding an injected
	 * reference.
	 */
	protected OrgConfig getOrgConfig() {
		return SpringContextHolder.getBean(UserOrgServiceFactory.class).getOrgConfig();
	}

	/**
	 * Subclasses turn the loaded mapping document into the entity description this repository
	 * uses.
	 */
	protected abstract EntityInfo<Org> buildEntityInfo(Document mapping);

	@Override
	public void init() {
		// 没登记成功的不初始化
	}

	/**
	 * Only a true flag reaches super.init(); the no-argument init() override does nothing.
	 */
	public void init(boolean reg) {
		if (reg)
			super.init();
	}

	public void cacheInit() {
		super.initRepository(false);
	}

	/**
	 * After building the entity from the config file, this drops whatever entityInfoManager holds
	 * under the same entity name before returning the new one.
	 */
	protected EntityInfo<Org> loadEntityInfo(String mappingFileName) {
		Document document = VfsHelper.loadConfigFile(mappingFileName);
		EntityInfo<Org> entity = buildEntityInfo(document);
		entityInfoManager.remove(entity.getEntityName());
		return entity;
	}

	/**
	 * 返回机构视图名称
	 * 
	 * @return
	 */
	public String getOrgViewName() {
		// The name is the system table prefix followed by a fixed suffix, for example prefix "T"
		// gives "T_EACL_V_ORG".
		StringBuffer viewIdentityName = new StringBuffer();
		viewIdentityName.append(serverChecker.getSystableprefix());
		viewIdentityName.append("_EACL_V_ORG");
		return viewIdentityName.toString();
	}

	/**
	 * The view is dropped before the data repair and recreated after it. Errors while dropping or
	 * creating the view are only logged, but a repairData failure is rethrown as a runtime
	 * exception.
	 */
	public void repairTable() {
		try {
			dropOrgView();
		} catch (Exception e) {
			SLF4J.error(I18N.getString("com.mellavex.eacl.org.abstractorgrepository.dropviewerror", "删除机构视图出错"), e);
		}
		try {
			repairData();
		} catch (Exception e) {
			ExceptionHandler.rethrowRuntimeException(e);
		}
		try {
			createOrgView();
		} catch (Exception e) {
			SLF4J.error(I18N.getString("com.mellavex.eacl.org.abstractorgrepository.createviewerror", "创建机构视图出错"), e);
		}
	}

	protected void repairOrgTable(DbDefiner def, Connection conn) throws SQLException {
		// Rebuilds the DbDefiner table description from the current entity info, so the repair
		// follows the mapped properties.
		org.w3c.dom.Document mapping = XmlWriter.entityToDbdfinerDoc(getEntityInfo());
		def.repairTable(conn, mapping, null, false, true, true);
	}

	/**
	 * 创建机构视图，默认不做处理，由子类实现
	 * 
	 * @throws SQLException
	 */
	protected void createOrgView() throws SQLException {
	}

	protected void dropOrgView() throws SQLException {
		// Works on its own session rather than the current one, and closes the connection and then
		// the session even if the drop fails.
		Session session =this.entityInfoManager.getSessionFactory().openSession();
		try {
			DbDefiner def = ((SessionImpl)session).getDbDefiner();
			Connection conn =session.getConnection();
			try{
				String viewName = getOrgViewName();
				
				// Checking first means a missing view is not an error.
				if (def.viewExists(conn, viewName)){
					def.dropView(conn, viewName);
				}
			}finally{
				conn.close();
			}
		}finally{
			session.close();
		}
	}

	/**
	 * One "orgid=?" placeholder is added per id, joined by OR, so the id array lines up with the
	 * parameters; three ids give " orgid=? OR  orgid=? OR  orgid=? ".
	 */
	public void lockOrgSelf(OrgContext context, String[] orgids, boolean lockstatus) {
		Update<Org> executer = getCurrentSession().createUpdate(Org.class, getEntityInfo().getEntityName());
		StringBuilder condition = new StringBuilder();
		for(int i = 0; i < orgids.length; i++) {
			if(i == (orgids.length - 1))
				condition.append(" orgid=? ");
			else
				condition.append(" orgid=? OR ");
		}
		// The cast passes the ids as the varargs array, one parameter per placeholder.
		executer.setCondition(new Expression(condition.toString()), (Object[])orgids);
		executer.setPropertyValue("locked", lockstatus);
		executer.executeUpdate();
	}
	
	public void modify(Org org) {
		
	}
	
	/**
	 * Each id is resolved to its org, and its level picks the UPID column to compare, so rows
	 * whose UPID column at that level equals the id are updated; an org at level 2 with id "A"
	 * adds "UPID2=? " with parameter "A".
	 */
	public void lockOrgChild(OrgContext context, String[] orgids, boolean lockstatus) {
		Update<Org> executer = getCurrentSession().createUpdate(Org.class, getEntityInfo().getEntityName());
		StringBuilder condition = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for(int i = 0; i < orgids.length; i++) {
			Org org = query(context,orgids[i], false);
			if(org!=null){
				int level=org.getLevel();
				// Only ids that resolve to an org add a placeholder and a parameter, so both stay
				// matched.
				if(params.size() > 0)
					condition.append("OR ");
				condition.append("UPID"+level+"=? ");
				params.add(orgids[i]);
			}
		}
		// Ids that resolved to no org add nothing, and if none resolved no update runs.
		if(params.isEmpty())
			return;
		executer.setCondition(new Expression(condition.toString()), params.toArray());
		executer.setPropertyValue("locked", lockstatus);
		executer.executeUpdate();
	}

	/**
	 * Runs two separate updates: the listed orgs first, then the rows matched through their UPID
	 * columns.
	 */
	public void lockOrgSelfChild(OrgContext context, String[] orgids, boolean lockstatus) {
		lockOrgSelf(context,orgids, lockstatus);
		lockOrgChild(context,orgids, lockstatus);
	}

	@Override
	public PageResult<Org> browseOrgByVid(OrgContext context, String orgid, String vorgid, PageRequest pageRequest) {
		Category category = getMatchCategory(context,orgid);
		QueryResult<Org> result = null;
		Query<Org> executer = getCurrentSession().createQuery(Org.class, getEntityInfo().getEntityName());
		StringBuffer condition = new StringBuffer();
		if (!StrFunc.isNull(vorgid)) {
			//虚拟节点不是null，说明只是查询虚拟节点下的实际机构节点，这里实际机构节点就得判断是不是就是虚拟节点定义时配置的那种
			condition = new StringBuffer()
					.append(" left(").append(category.getCategoryField())
					.append(" , ").append(vorgid.length()).append(")=? and ")
					.append("parentId").append("=? ");
			// For vorgid "01" and category field F this runs " left(F , 2)=? and parentId=? " with
			// parameters "01" and orgid.
			result = executer.query(new Expression(condition.toString()), getSortContdtions(), null, vorgid, orgid);
		} else {
			String codes2 = category.getCodes();
			if(!StrFunc.isNull(codes2)){
				//排除分组字段以各通配编码开头的机构
				String[] codes = category.getCodes().split(",");
				for(int i = 0; i < codes.length; i++){
					// With codes "01,02" this adds "left(F , 2)<>'01' and left(F , 2)<>'02' and "
					// before the parentId test, and the codes are written into the SQL text.
					condition.append(" left("+category.getCategoryField()+" , "+codes[i].length()+")<>'"+codes[i]+"'").append(" and ");
				}
			}
			condition.append(" parentId=? ");
			result = executer.query(new Expression(condition.toString()) , getSortContdtions(), null, orgid);
		}
		
		return new PageResult<Org>(result, pageRequest);
	}

	@Override
	public PageResult<Org> search(OrgConditionParams param, OrgContext context, PageRequest pageRequest) {
		// A null filter is treated as an empty parameter object, so the search goes through with
		// the defaults of OrgConditionParams.
		if(param == null){
			param = new OrgConditionParams();
		}
		
		Query<Org> executer = getCurrentSession().createQuery(Org.class, getEntityInfo().getEntityName());
		QueryResult<Org> result = executer.query(ParamUtils.getORMWhereExpression(param,getEntityInfo()),getSortContdtions(),null,ParamUtils.getDBParams(param, getEntityInfo()));
		
		return new PageResult<Org>(result,pageRequest);
	}

	@Override
	public PageResult<Org> queryHistory(String orgid, PageRequest pageRequest) {// 不支持查询历史
		List<Org> result = new ArrayList<Org>();
		return new PageResult<Org>(result, 0L);
		
	}

	@Override
	public PageResult<VirtualOrg> browseVOrg(OrgContext context, String orgid, PageRequest pageRequest) {
		Category category = getMatchCategory(context,orgid);
		// The executor gets the matched category's code group and the parent id, and builds its
		// SQL from the same category.
		VOrgQueryExecuter<Org> orgQueryExecuter = new VOrgQueryExecuter<Org>(getCurrentSession(), getEntityInfo(), category.getCodegroup(),orgid);
		String sql = orgQueryExecuter.getBrowseVOrgSql(category);
		
		QueryResult<VirtualOrg> result = orgQueryExecuter.browse(sql,orgid);
		return new PageResult<>(result, pageRequest);
	}

	protected String getTableName() {
		return getEntityInfo().getTable();
	}

	/**
	 * Builds "field=flag" pairs where ASC maps to false and DESC to true, so name ASC and orgid
	 * DESC give "name=false,orgid=true". Fields the entity lacks are skipped. When orgid is
	 * absent, "orgid=true" is appended, so name ASC alone gives "name=false,orgid=true".
	 */
	protected String getSortContdtions() {
		StringBuffer conditions = new StringBuffer();
		boolean flag = false;
		Iterator<SortCondition> it = baseConfig.getSortConditions();
		
		while(it.hasNext()){
			SortCondition condition = it.next();
			//判断实体类是否存在该字段
			if(getEntityInfo().getProperty(condition.getField()) == null)
				continue;
			if(StrFunc.compareStrIgnoreCase("ASC", condition.getMethod())){
				conditions.append(condition.getField()+"=false,");
			}else if(StrFunc.compareStrIgnoreCase("DESC", condition.getMethod())){
				conditions.append(condition.getField()+"=true,");
			}
			if(StrFunc.compareStr(condition.getField(), "orgid"))
				flag = true;
		}
		//强制加上orgid的排序，来保证层级不会乱
		if(!flag){
			conditions.append("orgid=true");
			return conditions.toString();
		}else{
			String result = conditions.toString();
			// Strips the trailing comma left by the last pair; the other branch needs no trim
			// because "orgid=true" comes last.
			return result.substring(0, result.length() - 1);
		}
	}
	
	/**
	 * Categories are tried in config order, and only enabled ones count; the first one whose
	 * expression is true for the org is returned. Each expression is compiled again on every call.
	 * If none match, an internationalized runtime exception is thrown.
	 */
	protected Category getMatchCategory(OrgContext ctx,String orgid) {
		Org org = this.query(ctx, orgid, true);
		Iterator<Category> it = baseConfig.getCategorys();
		boolean result = false;

		while (it.hasNext()) {
			Category category = it.next();
			if (!category.isEnabled())
				continue;
			Expression exp = category.getCategoryExp();
			exp.compile(new ServerExpCompilerHelper());
			result = exp.evaluateBoolean(new UserOrgExpEvaluateHelper(null, org));
			if (result) {
				return category;
			}
		}
		if (!result) {
			throw new RuntimeException4I18N("com.mellavex.eacl.org.abstractorgrepository.cantmatchinfo", "该机构节点不满足虚拟节点父级表达式，无法获取匹配的虚拟分组信息！");
		}
		return null;
	}
	
	
	@Override
	public void distory() {
		// Removes the entity registration first and then clears the repository cache.
		this.entityInfoManager.remove(getEntityInfo().getEntityName());
		this.cleanCache();
	}
}
