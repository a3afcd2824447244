/*
 * Stores login and password states, and can empty the state table while keeping the rows of
 * administrator users. Clearing reads admin ids from the admin manager and collects their existing
 * states. It then wipes every row and adds the collected ones back.
 */
package com.mellavex.eacl.user.usersecurity;

import com.mellavex.eacl.user.admin.AdminUser;
import com.mellavex.eacl.user.admin.AdminsManager;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.ecore.spring.SpringContextHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.cache.annotation.CacheEvict;

@ApplicationRepository(path = "/config/security/loginpwdstate_mapping.xml")
public class LoginPwdStateRepository extends AbstractRepository<LoginPwdState> {
	
	/**
	 * The cache entry for the argument's id is evicted first. If a row with the same id already
	 * exists, the state is saved over it; otherwise it is added as a new row.
	 */
	@CacheEvict(key="#p0.id")
	public void modifyOrAdd(LoginPwdState loginPwdState){
		LoginPwdState oldLoginPwdState = find(loginPwdState.getId());
		if(oldLoginPwdState == null ){
			add(loginPwdState);
		}else{
			save(loginPwdState);
		}
	}

	/**
	 * 清空状态表数据，管理员的状态不能清空，先取出保存，清空后再重新添加
	 * 
	 */
	public void clear() throws SQLException {
	    
	    List<LoginPwdState> adminStates = new ArrayList <LoginPwdState>();
	    
	    AdminsManager manager = SpringContextHolder.getBean(AdminsManager.class);
	    Collection<AdminUser> admins = manager.listAdmins();
	    
	    if(admins != null){
	        for(AdminUser admin : admins){
	            LoginPwdState adminState = (LoginPwdState) find( admin.getId() );
	            if(adminState  != null){
	                adminStates.add(adminState);
	            }
	        }
	    }
		
		// Admin states must be read into memory before this wipe, because find returns nothing for
		// them afterwards. Admins that had no stored state get no row after the clear.
		this.removeAll();
		
		for(LoginPwdState adminState : adminStates){
		    add(adminState);
		}
		
	}

	
}
