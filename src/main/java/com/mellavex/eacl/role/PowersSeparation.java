/*
 * Collects the built-in roles once at startup. ADMIN and ALLUSER are always included. Roles read
 * from a system-role XML resource are added when the security config asks for them. The flag
 * getters read SecurityConfig on each call.
 */
package com.mellavex.eacl.role;

import com.mellavex.util.XmlFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.oxm.OxmUtils;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Description:三员的角色内置功能.
 * </p>
 */
@Component
public class PowersSeparation {

	private static final Logger SLF4J = LoggerFactory.getLogger(PowersSeparation.class);

	@Autowired
	private SecurityConfig config;

	/**
	 * 包含固定角色和配置了内置角色配置项时加载的角色.
	 */
	private Set<Role> roles = new HashSet<Role>();

	@PostConstruct
	public void init() {
		// Sets the flag on the shared static Role.ADMIN instance, so every holder of that object
		// sees the change.
		Role.ADMIN.setForbidden(this.isAdminDisabled());
		roles.add(Role.ADMIN);// 管理员角色
		roles.add(Role.ALLUSER);// 所有用户角色

		if (this.isLoadSystemRole()) {
			try {
				Document doc = XmlFunc.getDocumentFrom("/config/security/system-role.xml", PowersSeparation.class);
				NodeList list = doc.getElementsByTagName("role");
				// XML roles are gathered here and added only after the whole file is read. A
				// failure part way through leaves just ADMIN and ALLUSER.
				Set<Role> sysroles = new HashSet<Role>();
				for (int i = 0; i < list.getLength(); i++) {
					Node item = list.item(i);
					if (item instanceof Element) {
						Role role = OxmUtils.readFromXml((Element) item, Role.class);
						// Elements that map to null are skipped.
						if (role != null) {
							sysroles.add(role);
						}
					}
				}
				roles.addAll(sysroles);
			} catch (Exception e) {
				SLF4J.error(I18N.getString("com.mellavex.eacl.role.powersseparation.loadrolewrong",
						"加载内置角色出错"), e);
			}
		}
	}

	/**
	 * Returns the internal set itself, not a copy.
	 */
	public Set<Role> getRoles() {
		return roles;
	}

	public boolean isLoadSystemRole() {
		return config.isLoadsystemrole();
	}

	public boolean isOpenPmAudit() {
		return config.isAuditpermission();
	}

	public boolean isAdminDisabled() {
		return config.isForbidadmin();
	}
}
