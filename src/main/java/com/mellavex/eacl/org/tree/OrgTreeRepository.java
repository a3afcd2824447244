/*
 * Persists organizations as a tree, with entity metadata parsed from the XML mapping document by
 * OrgTreeEntityInfoParser. Deletes, updates and child listings go through a TreeHelper built from
 * the current session. Single lookups and text search use a plain Query on the same entity.
 * createOrgView and repairData instead open their own session and JDBC connection, run DDL through
 * the session's DbDefiner, and close the connection and then the session in finally blocks.
 * repairData rebuilds the org table and copies back only the rows whose date range covers the
 * current date and time.
 */
package com.mellavex.eacl.org.tree;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.org.AbstractOrgRepository;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.jdbc.dialect.DbDefiner;
import com.mellavex.jdbc.dialect.Dialect;
import com.mellavex.jdbc.dialect.impl.DbDef;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.jdbc.orm.Query;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.cache.ORMCacheManager;
import com.mellavex.jdbc.orm.helper.HelperFactory;
import com.mellavex.jdbc.orm.helper.TreeEntityInfo;
import com.mellavex.jdbc.orm.helper.TreeHelper;
import com.mellavex.jdbc.orm.impl.SessionImpl;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Document;

@Component("OrgTreeRepository")
@Scope("prototype")
@ApplicationRepository(path = "/config/org/org-tree-mapping.xml")
@Transactional
public class OrgTreeRepository extends AbstractOrgRepository {

    @Override
    protected EntityInfo<Org> buildEntityInfo(Document doc) {
        return new OrgTreeEntityInfoParser(doc).parse();
    }

    @Override
    public void delete(OrgContext context, String orgid) {
        // A new tree helper is built from the current session on every call, so the delete runs on
        // the caller's current session.
        TreeHelper<Org> executer = getTreeHelper(getCurrentSession());
        executer.delete(orgid, false);
    }

    @Override
    public void modify(Org org) {
        TreeHelper<Org> executer = getTreeHelper(getCurrentSession());
        // The node is located by org.getOrgid(), and the whole org object is handed over as the
        // new values.
        executer.update(org.getOrgid(), org);
    }

    @Override
    public Org query(OrgContext context,String orgid, boolean throwIfNotExists) {
        Query<Org> executer = getCurrentSession().createQuery(Org.class, getEntityInfo().getEntityName());
        // get returns null when no org has this id, and that null is passed back to the caller
        // unless throwIfNotExists is set.
        Org org = executer.get(orgid);
        // With throwIfNotExists set, a missing org is reported through ExceptionHandler with an
        // i18n key, a fallback message and the id filling its {0} placeholder.
        if (org == null && throwIfNotExists)
            ExceptionHandler
                    .throwRuntimeException(
                            "com.mellavex.eacl.org.tree.orgtreerepository.orgisnotexit",
                            "机构代码：{0}不存在！",
                            new Object[]{orgid});
        return org;
    }

    @Override
    protected void createOrgView() throws SQLException {
        // Uses a session opened here rather than the current one and owns it: the connection and
        // then the session are closed in the finally blocks below.
        Session session = entityInfoManager.getSessionFactory().openSession();
        try {
            DbDefiner def = ((SessionImpl)session).getDbDefiner();
            Connection conn = session.getConnection();
            try{
                String viewName = getOrgViewName();
                // The view name is resolved against the database's default schema. The existence
                // check reads the second element, so the old view is dropped only when at least
                // two names come back and that view exists; otherwise createView runs without a
                // prior drop.
                String[] tablenames= DbDef.getTableNameForDefaultSchema(viewName,(((SessionImpl)session).getDialect().getDataBaseInfo()));
                if(tablenames !=null&&tablenames.length>1 && def.viewExists(conn, tablenames[1])){
                    // The drop uses the unresolved view name, while the check above used the
                    // resolved element.
                    def.dropView(conn, viewName);

                }

                EntityInfo<Org> entity = getEntityInfo();
                List<Property> properties = entity.getProperties();
                int size = properties.size();
                StringBuffer sql = new StringBuffer(" select ");
                // Builds the column list from every mapped property in order; for fields ORGID and
                // CAPTION on table T the text becomes " select ORGID,CAPTION from T".
                for (int i = 0; i < size; i++) {
                      sql.append(properties.get(i).getFieldName());
                      if (i < size - 1) {
                            sql.append(",");
                      }
                }
                sql.append(" from ").append(entity.getTable());

                // The view is defined by the select text built above, so it exposes exactly the
                // mapped columns.
                def.createView(conn, viewName, null, sql.toString());

            }finally{
                conn.close();
            }
        } finally{
            session.close();
        }
    }

    /* 修复机构表结构，并只保留当前日期有效的数据。*/
    @Override
    public void repairData()  throws Exception  {
        // The date column names come from the entity info returned by OrgUtil.getSCOrgEntityInfo,
        // not from this repository's own entity info.
        OrgEntityInfoBean scOrgEntityInfo = OrgUtil.getSCOrgEntityInfo();
        String fromdateField = scOrgEntityInfo.getProperty("fromdate").getFieldName();
        String todateField = scOrgEntityInfo.getProperty("todate").getFieldName();

        String tablename = getTableName();
        // The old table is parked under its name plus an underscore; for example ORG becomes ORG_.
        String temptable = tablename + "_";
        Session session = entityInfoManager.getSessionFactory().openSession();
        try{
            DbDefiner def =((SessionImpl)session).getDbDefiner();
            Connection conn = session.getConnection();
            try{
                // If the table is absent or lacks either date column, only repairOrgTable runs and
                // no rows are copied.
                if (!def.tableOrViewExists(conn,tablename)
                      ||!def.colExists(conn, tablename, fromdateField)
                      ||!def.colExists(conn, tablename, todateField)) {
                //表不存在或者缺少生效日期、过期日期字段
                repairOrgTable(def, conn);
                }else{
                    //将原表重命名为临时表
                    if(def.tableExists(conn, null,temptable)){
                        // A leftover copy from an earlier run is dropped first so the rename below
                        // has a free name.
                        def.dropTable(conn, null,temptable);
                     }
                    // Order matters: the old table is renamed aside before repairOrgTable runs
                    // against the original name, and rows are then copied from the renamed copy.
                    def.renameTable(conn, tablename, temptable);
                    try{
                        repairOrgTable(def, conn);
                        //将有效数据插入到原表
                        try {
                            Dialect dialect = ((SessionImpl)session).getDialect();
                            String sql = getRepairDataSql(dialect,fromdateField,todateField,temptable);
                            Statement stat = conn.createStatement();
                            try {
                                stat.executeUpdate(sql);
                            }  finally{
                                stat.close();
                            }
                        } catch (Exception e) { //插入数据失败则删除新表
                            // On a failed copy the new table is dropped and the error is rethrown,
                            // so the outer handler can rename the parked copy back under the
                            // original name.
                            def.dropTable(conn, null,tablename);
                            throw e;
                        }
                        // The parked copy is removed only after the insert has succeeded.
                        def.dropTable(conn, null,temptable);
                        // Clears the ORM cache for this entity so that orgs cached before the
                        // rebuild are not served.
                        ORMCacheManager.getInstance().clearCache(null, getEntityName());
                    }catch (Exception e) { //重建原表失败则恢复
                        // Any failure after the rename, including one from repairOrgTable, moves
                        // the parked copy back to the original name before rethrowing.
                        def.renameTable(conn, temptable, tablename);//恢复原表
                        throw e;
                    }
                }
            }finally{
                conn.close();
            }
        }finally{
            session.close();
        }
    }

    /* 查找当前节点的所有直接下级节点信息，如要递归查询所有下级节点，则rec参数为true。*/
    @Override
    public PageResult<Org> browseOrgs(OrgContext context,String orgid, boolean rec,boolean isRoot, PageRequest pageRequest) {
        TreeHelper<Org> treeHelper = getTreeHelper(getCurrentSession());
        // For a logical root node the given orgid is replaced by OrgUtil.getRootUpId(), so the
        // children of that root id are listed.
        if(isRoot){//如果该节点为逻辑根节点，则查询下级节点时orgid设置为根org
            orgid = OrgUtil.getRootUpId();
        }
        // Results are ordered by getSortContdtions().
        QueryResult<Org> result = treeHelper.listChildren(orgid, rec,getSortContdtions());
        // A count-only context gets a result with no rows and only the total from calcTotalCount.
        // A null context always gets the paged rows.
        if (context != null && context.isOnlyCnt()) {
            return new PageResult<>(null, result.calcTotalCount());
        }
        return new PageResult<>(result, pageRequest);
    }

    /* 搜索机构 */
    @Override
    public PageResult<Org> search(String text,OrgContext context, PageRequest pageRequest) {
        // The text is wrapped in % for a contains match; for example "sales" becomes "%sales%".
        // Any % or _ inside the text keeps its LIKE meaning.
        String fuzzy = "%"+text+"%";
        Query<Org> executer = getCurrentSession().createQuery(Org.class, getEntityInfo().getEntityName());
        // The same pattern is bound to both placeholders, so a row matches when either its orgid
        // or its caption contains the text.
        QueryResult<Org> result =executer.query(new Expression("orgid like ? or caption like ?"), null, new Object[]{fuzzy, fuzzy});
        return new PageResult<>(result, pageRequest);
    }

    private TreeHelper<Org> getTreeHelper(Session session) {
          // Casts the entity info to TreeEntityInfo; a non-tree entity info fails here with
          // ClassCastException.
          return HelperFactory.getTreeHelper(session, (TreeEntityInfo) getEntityInfo());
    }

    /*
     * 获取数据修复Sql
     */
    private String getRepairDataSql(Dialect dl,String fromdateField,String todateField, String temptable){
          // Produces one insert-select. For columns ID,NAME on table ORG with copy ORG_, the text
          // is "insert into ORG (ID,NAME) \n(select b.ID,b.NAME from ORG_ b where (b.FROMDATE<= D)
          // and (b.TODATE>= D))", where D is the dialect's date-time expression for now.
          EntityInfo<Org> orgentity = getEntityInfo();
          final StringBuffer sql = new StringBuffer(64);
          sql.append("insert into ").append(orgentity.getTable());
          if(dl.getDataBaseInfo().isOracle()){
              //增加NOLOGGING，去除日志输出
              sql.append(" nologging");
          }
          sql.append(" (");
          List<Property> properties = orgentity.getProperties();
          for (int i = 0; i < properties.size(); i++) {
              if (i > 0) {
                  sql.append(',');
              }
              sql.append(properties.get(i).getFieldName());
          }
          sql.append(") \n(");
          sql.append("select ");
          // The select columns follow the same property order as the insert list, which keeps each
          // value in its own column.
          for (int i = 0; i < properties.size(); i++) {
              if (i > 0) {
                  sql.append(',');
              }
              Property property = properties.get(i);
              sql.append("b.").append(property.getFieldName());
          }
          sql.append(" from ").append(temptable).append(" b where ");
          // The current date-time is formatted by StrFunc and wrapped by the dialect's conversion
          // function. Both bounds are inclusive, so a row whose todate equals now is kept.
          String date = dl.funcToDateTime(StrFunc.formatNowDateTime());
          sql.append("(b.").append(fromdateField).append("<= ").append(date).append(")");
          // The final ")" closes the parenthesis opened before select.
          sql.append(" and (b.").append(todateField).append(">= ").append(date).append("))");
          return sql.toString();
    }

}
