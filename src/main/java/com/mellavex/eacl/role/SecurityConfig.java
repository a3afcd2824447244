/*
 * Holds three boolean security switches that Spring Boot binds from
 * config/security/securityconfig.properties on the classpath. Because ConfigurationProperties has
 * no prefix, the keys are top-level names matching the setters (loadsystemrole, forbidadmin,
 * auditpermission), and any key left unset keeps the default false.
 */
package com.mellavex.eacl.role;

import java.io.Serializable;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@ConfigurationProperties
@Configuration("eacl_security_config")
@PropertySource("classpath:/config/security/securityconfig.properties")
public class SecurityConfig implements Serializable {
	private static final long serialVersionUID = 7518689809879581686L;
	private boolean loadsystemrole;
	private boolean forbidadmin;
	private boolean auditpermission;

	public boolean isLoadsystemrole() {
		return loadsystemrole;
	}

	public void setLoadsystemrole(boolean loadsystemrole) {
		this.loadsystemrole = loadsystemrole;
	}

	public boolean isForbidadmin() {
		return forbidadmin;
	}

	public void setForbidadmin(boolean forbidadmin) {
		this.forbidadmin = forbidadmin;
	}

	public boolean isAuditpermission() {
		return auditpermission;
	}

	public void setAuditpermission(boolean auditpermission) {
		this.auditpermission = auditpermission;
	}
}
