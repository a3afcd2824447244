/*
 * Keeps the browser lookup table in line with the Browser enumeration. repairTable opens its own
 * session and, when the table exists but lacks the PARENTNAME_ column, removes it. It then has
 * EntityAdvFunc repair the table from the entity mapping. addBatchBrowser fills the table with one
 * insert batch on the current session, and its cache eviction clears every cached entry so later
 * finds read the new rows.
 */
package com.mellavex.eacl.agent;

import com.mellavex.eacl.agent.entity.BrowserEntity;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.jdbc.dialect.DbDefiner;
import com.mellavex.jdbc.orm.Batch;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.helper.EntityAdvFunc;
import com.mellavex.jdbc.orm.impl.SessionImpl;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.useragent.Browser;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;

@ApplicationRepository(path="/config/login/browser-mapping.xml")
public class BrowserRepository  extends AbstractRepository<BrowserEntity> {

	private static Logger log = LoggerFactory.getLogger(UserAgentManager.class);
	/**
	 * 检测并修复browser表，缺少 PARENTNAME_ 字段时先删除再重建
	 */
	public void repairTable(){
		// A dedicated session is opened here, so the outer finally must close it; the connection
		// taken from it is closed separately in the inner finally.
		Session session = entityInfoManager.getSessionFactory().openSession();
		try{
		    Connection conn = session.getConnection();
		    try{
				String entityName = this.getEntityName();
				// Only SessionImpl exposes the DbDefiner needed for the table and column checks;
				// with any other session type the checks are skipped and the repair call below
				// still runs.
				if(session instanceof SessionImpl){
					DbDefiner dbDefiner = ((SessionImpl)session).getDbDefiner();
					String tablename = this.getEntityInfo().getTable();
					boolean tableExist = dbDefiner.tableExists(conn, null, tablename);
					if(tableExist){
						// 检测是否包含字段 PARENTNAME_
						boolean exist = dbDefiner.colExists(conn, tablename, "PARENTNAME_");
						// Removing a table that lacks the column lets the repair call below build
						// it again with the mapped layout, instead of leaving the old layout in
						// place.
						if(!exist){
						 //删除BROWSER表
							session.delete(entityName);
						}
					}
				}
				// Runs on every call, whether or not anything was removed above.
				EntityAdvFunc.repairTable(session, entityName, null);
		    }finally{
			    conn.close();
		    }
		}catch (Exception e) {
			// Failures are logged and not rethrown, so the caller gets no sign that the repair did
			// not happen.
			log.error(I18N.getString("com.mellavex.eacl.login.agent.browserrepository.reparierror", "修复browser表失败"), e);
		}finally{
			session.close();
		}
	}
	
	@CacheEvict(allEntries=true)
    public void addBatchBrowser(Browser[] value){
    	String entityName = this.getEntityName();
	
		try{
			Batch<BrowserEntity> batch = getCurrentSession().createInsertBatch(BrowserEntity.class, entityName, new String[0]);
			try {
			    for (Browser b : value) {
			    	BrowserEntity be = new BrowserEntity();
			    	be.setId(StrFunc.long2str(b.getId(), 0));
			    	be.setName(b.getName());
			    	be.setBrowserType(b.getBrowserType().getName());
			    	be.setManufacturer(b.getManufacturer().getName());
			    	be.setRenderingEngine((b.getRenderingEngine()).toString());
			        
			        Browser group = b.getGroup();
					// A browser that is its own group is a top-level row: its parent is the fixed
					// marker "--" and its parent name is the localized word for browser. Any other
					// browser gets its group's id and name, so members of a group with id 5 get
					// parent "5".
					if(group == b){
						be.setParent("--");
						be.setParentName(I18N.getString("com.mellavex.eacl.agent.browserrepository.browser", "浏览器"));
					}else{
						be.setParent(Integer.toString(group.getId()));
						be.setParentName(group.getName());
					}
			    	
			    	batch.addBatch(be);
			    }
			    
			    batch.exectue();
			}finally {
			    batch.close();
			}
		}catch(Exception e){
			String errMsg = I18N.getString("com.mellavex.eacl.login.agent.browserrepository.autowritefail", "根据Browser的枚举值集合自动填写浏览器信息表失败！", I18N.getDefaultLocale(), null);
			log.error(errMsg, e);
			// Rethrown after logging; UserAgentManager.writeBrowserTable does not catch it, so it
			// reaches init.
			throw e;
		}
    }
}
