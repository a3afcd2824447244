/*
 * Reads organisations from a database table mapped by org-thirddb-mapping.xml, on the data source
 * named in the organisation config, and refuses to change it. Each query opens its own Session
 * from getSession and closes it in a finally block, so no session outlives one call. Lookups
 * filter with ORM expressions on orgid, parentId and caption and wrap the QueryResult in a
 * PageResult for the caller's page request. Recursive browsing, data repair and removing all rows
 * are rejected, while delete and repairTable do nothing.
 */
package com.mellavex.eacl.org.thirdtree;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.AbstractOrgRepository;
import com.mellavex.eacl.org.OrgConditionParams;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.tree.OrgTreeEntityInfoParser;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.cache.DisableCache;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.repository.ParamUtils;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Query;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.exp.Expression;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

/**
 * 第三方机构库<br>
 *
 */
@Component("OrgThirdTreeRepository")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@ApplicationRepository(path="/config/org/org-thirddb-mapping.xml")
@DisableCache
public class OrgThirdTreeRepository extends AbstractOrgRepository {

	@Override
	protected EntityInfo<Org> buildEntityInfo(Document doc) {
		// Builds the Org entity mapping from the mapping document with OrgTreeEntityInfoParser;
		// the getEntityInfo and getEntityName calls in the queries below depend on it.
		return new OrgTreeEntityInfoParser(doc).parse();
	}

	@Override
	public void repairData() throws Exception{
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.thirdtree.orgthirdtreerepository.thirdcantrepai", "当前正在使用第三方机构库，不支持修复机构数据");
	}

	@Override
	public void repairTable() {

	}

	@Override
	public void delete(OrgContext context, String orgid) {

	}

	@Override
	public void removeAll() {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.thirdtree.orgthirdtreerepository.thirdcantempty", "当前正在使用第三方机构库，不支持清空机构数据");
	}

    protected Session getSession() {
        // The data source name is read from the UserOrgServiceFactory org config on every call, so
        // a changed name is used by the next session opened.
        return entityInfoManager.getSessionFactory(SpringContextHolder.getBean(UserOrgServiceFactory.class)
                .getOrgConfig().getDsname()).openSession();

    }

	@Override
	public Org query(OrgContext context, String orgid, boolean throwIfNotExists){
		Session session=getSession();
		try {
			Query<Org> queryExecuter = session.createQuery(Org.class, getEntityName());

			QueryResult<Org> result = queryExecuter.query(new Expression("orgid=?"), null, new Object[]{orgid});

			// An orgid that matches several rows returns only the first one.
			List<Org> list = result.list(-1, -1);
			if (list == null || list.size() == 0) {
				// With throwIfNotExists false a missing orgid yields null; otherwise the error
				// message receives the orgid as placeholder {0}.
				if (!throwIfNotExists) {
					return null;
				} else {
					ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.thirdtree.orgthirdtreerepository.orgisnotexit",
							"机构代码：{0}不存在！", new Object[]{orgid});
				}
			}

			return list.get(0);
		}finally {
			session.close();
		}
	}

	public PageResult<Org> browseAll(OrgContext context, PageRequest pageRequest) {
        // 取数据
        Session session=getSession();
        try {
            Query<Org> queryExecuter = session.createQuery(Org.class, getEntityInfo().getEntityName());

            // No filter, only the configured sort, so every row in the table is paged.
            QueryResult<Org> result = queryExecuter.query(null, getSortContdtions(), null, new Object[0]);
            return new PageResult<Org>(result, pageRequest);
        }finally {
            session.close();
        }

	}

	/**
	 * 浏览下级
	 *
	 * @param context
	 * @param orgid
	 *            机构id
	 * @param rec
	 *            是否递归
	 * @param isRoot
	 *            true 浏览根节点
	 * @param pageRequest
	 * @return
	 */
	@Override
	public PageResult<Org> browseOrgs(OrgContext context, String orgid, boolean rec, boolean isRoot, PageRequest pageRequest) {
		// Only direct children are supported; rec=true is rejected before any session is opened.
		if (rec) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.thirdtree.orgthirdtreerepository.canotrecget", "第三方机构库不支持递归遍历机构及其下级！");
		}

        Session session=getSession();
        try {
            Query<Org> queryExecuter = session.createQuery(Org.class, getEntityInfo().getEntityName());

            // 设置上级机构编号
            if (isRoot) {
                // For root browsing the passed orgid is ignored and the children of
                // OrgUtil.getRootUpId() are listed instead.
                orgid = OrgUtil.getRootUpId();
            }

            QueryResult<Org> result = queryExecuter.query(new Expression("parentId=?"), getSortContdtions(), null, new Object[]{orgid});

            // A count-only request returns a PageResult with no rows and just the total; a null
            // context gets a normal page.
            if (context != null && context.isOnlyCnt()) {
                return new PageResult<Org>(null, result.calcTotalCount());
            }
            return new PageResult<Org>(result, pageRequest);
        }finally {
            session.close();
        }
	}
	
	@Override
	public PageResult<Org> search(String text, OrgContext context, PageRequest pageRequest) {
        // Example: text abc becomes %abc%, matching any orgid or caption containing abc. A % or _
        // inside the text acts as a LIKE wildcard, and a null text becomes %null%.
        String fuzzy = "%" + text + "%";

        Session session=getSession();
        try{
            Query<Org> executer = session.createQuery(Org.class, getEntityInfo().getEntityName());
            QueryResult<Org> result = executer.query(new Expression("orgid like ? or caption like ?"), null, new Object[]{fuzzy, fuzzy});
            return new PageResult<Org>(result, pageRequest);
        }finally {
            session.close();
        }
	}

	@Override
	public PageResult<Org> search(OrgConditionParams param, OrgContext context, PageRequest pageRequest) {
		// A null param is replaced by an empty OrgConditionParams; ParamUtils builds the where
		// expression and its parameters against this entity mapping.
		if (param == null)
            param = new OrgConditionParams();
        Session session=getSession();
        try {
            Query<Org> executer = session.createQuery(Org.class, getEntityInfo().getEntityName());

            QueryResult<Org> result = executer.query(
                    ParamUtils.getORMWhereExpression(param, getEntityInfo()),
                    getSortContdtions(), null, ParamUtils.getDBParams(param, getEntityInfo()));

            return new PageResult<Org>(result, pageRequest);
        }finally {
            session.close();
        }
	}
}
