/*
 * Chooses which PmChecker a caller gets for a login or user id. A logged-out login and an admin
 * login each get a checker built directly. Other cases get a Spring bean created with the login or
 * id as constructor argument. The bean type depends on whether PowersSeparation reports that
 * system roles are loaded.
 */
package com.mellavex.eacl;

import com.mellavex.eacl.pmchecker.AdminPmChecker;
import com.mellavex.eacl.pmchecker.AuthPmChecker;
import com.mellavex.eacl.pmchecker.PmCheckerImpl;
import com.mellavex.eacl.pmchecker.PmCheckerWithoutLogin;
import com.mellavex.eacl.pmchecker.UsePmChecker;
import com.mellavex.eacl.role.PowersSeparation;
import com.mellavex.ecore.server.LoginId;
import com.mellavex.ecore.spring.SpringContextHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PmFactory {

	@Autowired
	private PowersSeparation power;

	/**
	 * 创建 PmChecker实例，根据login的已登录信息判定
	 * @param login
	 * @return
	 */
	public PmChecker createPmChecker(LoginId login) {
		// The logged-in test comes first, so a logged-out login never reaches the admin branch.
		if (!login.isLogined()) {
			return new PmCheckerWithoutLogin();
		} else if (login.isAdmin()) {
			return new AdminPmChecker();
		} else {
			// With system roles loaded UsePmChecker is used, otherwise PmCheckerImpl.
			if (power.isLoadSystemRole()) {
				return SpringContextHolder.getBean(UsePmChecker.class, login);
			} else {
				return SpringContextHolder.getBean(PmCheckerImpl.class, login);
			}
		}
	}

	/**
	 * 创建 PmChecker实例，设置用户id
	 * @param userid
	 * @return
	 */
	public PmChecker createPmChecker(String userid) {
		if (power.isLoadSystemRole()) {
			return SpringContextHolder.getBean(UsePmChecker.class, userid);
		} else {
			return SpringContextHolder.getBean(PmCheckerImpl.class, userid);
		}
	}

	/**
	 * 创建 PmChecker实例，不过滤本身的权限集
	 * @param login
	 * @return
	 */
	public PmChecker createAuthPmChecker(Login login) {
		// Without system roles this is the same as createPmChecker. With them, only the admin test
		// runs before AuthPmChecker is built.
		if (!power.isLoadSystemRole()) {
			return createPmChecker(login);
		}
		if (login.isAdmin()) {
			return new AdminPmChecker();
		} else {
			return SpringContextHolder.getBean(AuthPmChecker.class, login);
		}
	}

	public DataLevelPmChecker getDataPmChecker(Login lg) {
		return SpringContextHolder.getBean(DataLevelPmChecker.class, lg);
	}
}
