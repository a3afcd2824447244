/*
 * Repository that reads organisations from a caller-chosen data source and entity mapping, both
 * given to its two-argument constructor rather than read from a mapping file. getSession opens a
 * session on dsName and loadEntityInfo returns the supplied OrgEntityInfoBean. query and
 * browseOrgs each open and close their own session. Single lookup and one-level browsing are
 * supported; the remaining overrides return null or do nothing.
 */
package com.mellavex.eacl.org.thirdtree;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.org.AbstractOrgRepository;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Query;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

@Component("ThirdDbOrgTestRep")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@ApplicationRepository(path="/config/org/org-thirdtreetest-mapping.xml")
public class ThirdDbOrgTestRep extends AbstractOrgRepository{

    /**
     * Data source name used by getSession; it is null when the object is built with the
     * no-argument constructor.
     */
    private String dsName;
    /**
     * Entity mapping that query and browseOrgs read for the entity name and the root parent id.
     */
    private OrgEntityInfoBean orgEntity;

    public ThirdDbOrgTestRep(){
    }

    public ThirdDbOrgTestRep(String dsName,OrgEntityInfoBean orgEntity){
        this.dsName=dsName;
        this.orgEntity=orgEntity;
    }

    @Override
    public void repairTable() {

    }

    protected Session getSession() {
        return entityInfoManager.getSessionFactory(this.dsName).openSession();

    }

    @Override
    protected EntityInfo<Org> loadEntityInfo(String path) {
          // The path argument is ignored; the mapping always comes from the constructor argument.
          return this.orgEntity;
    }

    @Override
    public Org query(OrgContext context, String orgid,  boolean throwIfNotExists) {
        Session session = getSession();
        try{
            Query<Org> executer = session.createQuery(Org.class, orgEntity.getEntityName());

            // Looks the row up by key through get, unlike the expression query in
            // OrgThirdTreeRepository. A missing row gives null and raises an error only when
            // throwIfNotExists is true.
            Org org = (Org) executer.get(orgid);
            if (org == null && throwIfNotExists) {
                ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.thirdtree.thirddborgtestrep.orgisnotexit", "机构代码：{0}不存在！", new Object[] { orgid });
            }

            return org;
        } finally {
            session.close();
        }
    }

    @Override
    public PageResult<Org> browseOrgs(OrgContext context, String orgid, boolean rec, boolean isRoot, PageRequest pageRequest) {
        if( rec) {
            ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.thirdtree.thirddborgtestrep.canotrecget", "第三方机构库不支持递归遍历机构及其下级！");
        }

        Session session = getSession();
        try{
            Query<Org> queryExecuter = session.createQuery(Org.class, getEntityInfo().getEntityName());

            // 设置上级机构编号
            if (isRoot) {
                // Root browsing uses the bean's root parent id, falls back to "--" when the bean
                // has none, and ignores the passed orgid.
                orgid = StrFunc.null2default(orgEntity.getRootUpid(), "--");
            }

            QueryResult<Org> result = queryExecuter.query(new Expression("parentId=?"), getSortContdtions(), null, new Object[]{orgid});

            // Same count-only branch as in OrgThirdTreeRepository: no rows are returned, only the
            // total.
            if (context != null && context.isOnlyCnt()) {
                return new PageResult<Org>(null, result.calcTotalCount());
            }
            return new PageResult<Org>(result, pageRequest);
        } finally {
            session.close();
        }
    }

    @Override
    public PageResult<Org> search(String text, OrgContext context, PageRequest pageRequest) {
        return null;
    }

    @Override
    public void delete(OrgContext context, String orgid) {

    }

    @Override
    protected EntityInfo<Org> buildEntityInfo(Document doc) {
        return null;
    }

    @Override
    public void repairData() throws Exception {

    }
}
