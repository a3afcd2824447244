/*
 * Stores users through the inherited repository and keeps a database view over the user table.
 * modify writes a user and moves the main-organisation flag in the relation entity the caller
 * names. repairTable drops the view, repairs the user table from its mapping, and then rebuilds
 * the view from the mapped columns. The view name joins the server's system table prefix with a
 * fixed suffix.
 */
package com.mellavex.eacl.user.userimpl;

import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.user.AbstractUserRepository;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.jdbc.dialect.DbDefiner;
import com.mellavex.jdbc.dialect.impl.DbDef;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.Update;
import com.mellavex.jdbc.orm.helper.XmlWriter;
import com.mellavex.jdbc.orm.impl.SessionImpl;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

/**
 * 操作用户对象的仓库类
 */
@Component("UserRepositoryImpl")
@Scope("prototype")
@ApplicationRepository(path="/config/org/user-mapping.xml")
public class UserRepositoryImpl extends AbstractUserRepository {
  private static final Logger SLF4J = LoggerFactory.getLogger(UserRepositoryImpl.class);
  
  @Autowired
  private ServerChecker serverChecker; 
  
  
  /**
   *  修改user对象，两个都修改
   */
  public void modify(User user,String userorgName) {
    String userid = user.getUserid();
    
    // The stored user is read before the update, so orUser still holds the old orgid used to find
    // the relation to move.
    User orUser = (User) find( userid);
    
    Session session = getCurrentSession();
    session.update(getEntityName(), user);
    
    Update<UserOrg> updateExecuter  = session.createUpdate(UserOrg.class,userorgName);
    
    // First every relation of the user loses the prime flag. Then the row at the old org is
    // rewritten with the new orgid and caption and flagged prime. For example, moving a user from
    // org A to B turns row (A, user) into (B, user, prime).
    updateExecuter.setPropertyValue("isprime", false);
    updateExecuter.setCondition(new Expression("userid=?"), new Object[] {userid});
    updateExecuter.executeUpdate();
    
    //上层应该保证只能修改一个组织
    //再修改主组织
    updateExecuter.setPropertyValue("isprime", true);
    updateExecuter.setPropertyValue("orgid", user.getOrgid());
    updateExecuter.setPropertyValue("orgcaption", user.getOrgcaption());
    updateExecuter.setCondition(new Expression("orgid=? and userid = ?"), new Object[] {orUser.getOrgid(), user.getUserid()});
    updateExecuter.executeUpdate();
    
  }
  
  
  @Override
  public boolean delete(String orgid, String userid) {
    return false;
  }
  
  public String getUserViewName() {
    // For a prefix of SYS this gives SYS_EACL_V_USER.
    return this.serverChecker.getSystableprefix() + "_" + "EACL_V_USER";
  }
  
  @Override
  public void repairTable() {
    Session session = entityInfoManager.getSessionFactory().openSession();
    try {
      Document xml = XmlWriter.entityToDbdfinerDoc(getEntityInfo());
      try {
        Connection conn = session.getConnection();
        try {
          DbDefiner def = ((SessionImpl) session).getDbDefiner();
          String viewName = getUserViewName();
          // Index 1 of the returned array is taken as the view name in the default schema. An
          // existing view under that name is dropped before the table is changed.
          String[] tablenames = DbDef.getTableNameForDefaultSchema(viewName, ((SessionImpl) session).getDialect().getDataBaseInfo());//获取真实的用户视图名 
          String viewTableName = tablenames[1];
          if (tablenames != null && tablenames.length > 1 && def.viewExists(conn, viewTableName)) {
            def.dropView(conn, viewTableName);
          }
          // Repairs the user table from the XML document built from the mapping, with the boolean
          // options passed to the definer as they stand.
          def.repairTable(conn, xml, null, false, true, true);//修复实体对应的表
        } finally {
          conn.close();
        }
      } catch (SQLException e) {
        SLF4J.error(I18N.getString("com.mellavex.eacl.user.userimpl.userrepositoryimpl.repairtableerror", "修复用户表出错"), e);
        ExceptionHandler.rethrowRuntimeException(e);
      } 
    } finally {
      session.close();
    }
    try {
      // The view is rebuilt only after the table repair, so it selects the repaired columns. A
      // failure here is logged and not propagated.
      this.createUserView();
    }catch(Exception e) {
      SLF4J.error(I18N.getString("com.mellavex.eacl.user.userimpl.userrepositoryimpl.createviewerror", "创建用户视图出错"), e);
    }
    
  }
  
  /**
   * 创建视图
   * 
   * @throws SQLException
   */
  private void createUserView() throws SQLException {
    Session session = entityInfoManager.getSessionFactory().openSession();
    try {
      DbDefiner def = ((SessionImpl) session).getDbDefiner();
      Connection conn = session.getConnection();
      try {
          String viewName = getUserViewName();
          String[] tablenames = DbDef.getTableNameForDefaultSchema(viewName, ((SessionImpl) session).getDialect().getDataBaseInfo());//获取真实的用户视图名 
          if (tablenames != null && tablenames.length >1 && def.viewExists(conn, tablenames[1])) {
              def.dropView(conn, viewName); 
          }
          EntityInfo<User> entity = getEntityInfo();
          // The select lists every mapped property's field name, joined by commas. For example,
          // fields userid, caption and email on table T give " select userid,caption,email from
          // T".
          List<Property> properties = entity.getProperties();
          int size = properties.size();
          StringBuffer sql = new StringBuffer(" select ");
          for (int i = 0;i<size;i++) {
            sql.append(properties.get(i).getFieldName());
            if(i<size-1) {
              sql.append(",");
            }
          }
          sql.append(" from ").append(entity.getTable());
          // The view is created under the unresolved name from getUserViewName, with null passed
          // for the definer's second argument.
          def.createView(conn, getUserViewName(), null, sql.toString());
      }finally {
          conn.close();
      }
    } finally {
    session.close();
    }
   }

}
