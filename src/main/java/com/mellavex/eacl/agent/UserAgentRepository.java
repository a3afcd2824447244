/*
 * Persists user-agent records. save updates the named columns of a row and evicts that session's
 * cache entry. flush inserts a buffered list in one batch and evicts every entry.
 */
package com.mellavex.eacl.agent;

import com.mellavex.eacl.agent.entity.UserAgentEntity;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.jdbc.orm.Batch;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.i18n.I18N;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;

@ApplicationRepository(path="/config/login/useragent-mapping.xml")
public class UserAgentRepository extends AbstractRepository<UserAgentEntity> {
	
	private static Logger logger=LoggerFactory.getLogger(UserAgentRepository.class);
	
	@Override
	@CacheEvict(condition="#p0!=null",key="#p0.sessionId")
	public void save(UserAgentEntity entity, String... properties) {
		// Calls update rather than insert, writing only the listed properties.
		getCurrentSession().update(getEntityName(), entity, properties);
	}
	
	/**
	 * 批量写入缓存的UserAgent记录
	 * @param l
	 */
	@CacheEvict(allEntries=true)
	public void flush(ArrayList<UserAgentInfo> l){
		// A null or empty list returns at once without using the session.
		if(l==null|| l.size()==0){
			return;
		}
		// Callers may already hold this lock; the monitor is re-entrant, so UserAgentManager.flush
		// can call in while holding it.
		synchronized (l) {
			try {
				Batch<UserAgentEntity> logBatch = getCurrentSession().createInsertBatch(UserAgentEntity.class, getEntityName(), new String[0]);
				try {
					for(int i=0;i<l.size();i++){
						UserAgentEntity agent =l.get(i);
						// Null entries are skipped, and an entry that fails to add is logged and
						// skipped so the rest still go in. Failures to create or execute the batch
						// are rethrown as runtime exceptions, and the list is not cleared here.
						if(agent != null){
							try{
								logBatch.addBatch(agent);
							}catch(Exception e){
								String errMsg = I18N.getString("com.mellavex.elog.impl.loggerdbrepository.writeinerror", "写入日志数据的时发生异常", I18N.getDefaultLocale(), null);
								logger.error(errMsg, e);
							}
						}
					}					
					logBatch.exectue();
				} finally {
					logBatch.close();
				}
			} catch (Exception e) {
				ExceptionHandler.rethrowRuntimeException(e);
			}
		}
	}
	
}
