/*
 * Fans each role lifecycle event out to every RoleServiceListener bean, in the order Spring
 * injects them. When no listener beans exist, listeners stays null and every method does nothing.
 */
package com.mellavex.eacl.role;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RoleServiceListenerContainer {

	//这里使用required = false属性，因为roleListener是可选的组件
	//如果找不到也不会有错误
	@Autowired(required = false)
	private RoleServiceListener[] listeners;
	
	/**
	 * A listener that throws stops the remaining listeners, and the exception propagates to the
	 * caller, aborting the role operation in progress.
	 */
	public void beforeAdd(Role role) {
		if(listeners != null){
			for(RoleServiceListener lis : listeners){
				lis.beforeAdd(role);
			}
		}
	}

	public void afterAdd(Role role) {
		if(listeners != null){
			for(RoleServiceListener lis : listeners){
				lis.afterAdd(role);
			}
		}
	}

	public void beforeDelete(Role role) {
		if(listeners != null){
			for(RoleServiceListener lis : listeners){
				lis.beforeDelete(role);
			}
		}
	}

	public void afterDelete(Role role) {
		if(listeners != null){
			for(RoleServiceListener lis : listeners){
				lis.afterDelete(role);
			}
		}
	}

	public void beforeModify(Role role) {
		if(listeners != null){
			for(RoleServiceListener lis : listeners){
				lis.beforeModify(role);
			}
		}
	}

	public void afterModify(Role role) {
		if(listeners != null){
			for(RoleServiceListener lis : listeners){
				lis.afterModify(role);
			}
		}
	}
}
