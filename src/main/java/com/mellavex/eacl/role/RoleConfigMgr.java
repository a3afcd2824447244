/*
 * Switches third-party roles on or off at runtime. It updates RoleConfig, then asks the role
 * service to reinit.
 */
package com.mellavex.eacl.role;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * 角色配置管理类.
 */
@Configuration("roleConfigMgr")
public class RoleConfigMgr {

	@Autowired
	private RoleService roleService;

	@Autowired
	private RoleConfig roleConfig;

	/**
	 * 设置是否启用外部角色.
	 * @param enableThirdRole
	 */
	public void setEnableThirdRole(boolean enableThirdRole) {
		// Returns early when the value is unchanged, so reinit runs only on a real switch.
		if (roleConfig.isEnableThirdRole() == enableThirdRole) {
			return;
		}
		roleConfig.setEnableThirdRole(enableThirdRole);
		roleService.reinit();
	}
}
