/*
 * Fills the operating-system lookup table from OperatingSystem values in one insert batch. Each
 * value becomes one OSystemEntity whose id is the value's id as a string. The batch is executed
 * once and always closed, and failures are logged and rethrown. Evicting all cache entries makes
 * later finds read the new rows.
 */
package com.mellavex.eacl.agent;

import com.mellavex.eacl.agent.entity.OSystemEntity;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.jdbc.orm.Batch;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.useragent.OperatingSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;

@ApplicationRepository(path="/config/login/os-mapping.xml")
public class OSystemRepository extends AbstractRepository<OSystemEntity> {
	
	private static final Logger log = LoggerFactory.getLogger(UserAgentManager.class);
	/**
	 * 插入操作系统值
	 * @param value
	 */
	@CacheEvict(allEntries=true)
    public void addBatchOS(OperatingSystem[] value){
    	String entityName = this.getEntityName();
    	
		try{
			Batch<OSystemEntity> batch = getCurrentSession().createInsertBatch(OSystemEntity.class, entityName, new String[0]);
			try {
			    for (OperatingSystem os : value) {
			    	OSystemEntity ose = new OSystemEntity();
			    	ose.setId(StrFunc.long2str(os.getId(), 0));
			    	ose.setName(os.getName());
			    	// Parent is always the group's id, with no parent name and no special
			    	// top-level marker, so a value whose group is itself gets its own id as
			    	// parent.
			    	ose.setParent(os.getGroup().getId());
			    	ose.setManufacturer(os.getManufacturer().toString());
			    	ose.setDeviceType(os.getDeviceType().getName());
			    	ose.setIsMobileDevice(os.isMobileDevice());
			    	
			    	batch.addBatch(ose);
			    }
			    
			    batch.exectue();
			}finally {
			    batch.close();
			}
		}catch(Exception e){
			String errMsg = I18N.getString("com.mellavex.eacl.login.agent.useragentmanager.browsewritefail", "向浏览器信息表写入记录失败", I18N.getDefaultLocale(), null);
			log.error(errMsg, e);
			throw e;
		}
    }
}
