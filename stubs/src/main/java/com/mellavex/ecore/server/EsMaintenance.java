// Stand-in for the platform's maintenance-mode switch.
package com.mellavex.ecore.server;

import org.springframework.stereotype.Component;

import com.mellavex.util.i18n.I18N;

/** Maintenance mode is the server setting "maintenance" (true/false); its message is "maintenance_msg". */
@Component
public class EsMaintenance {
	private final ServerConfiguration config;

	public EsMaintenance(ServerConfiguration config) {
		this.config = config;
	}

	public boolean isMaintenance() {
		return Boolean.TRUE.equals(config.getProperty("maintenance", Boolean.class, Boolean.FALSE));
	}

	public String getMsg() {
		return config.getString("maintenance_msg", I18N.getString("com.mellavex.ecore.server.esmaintenance.msg", "系统正在维护，请稍后再试"));
	}
}
