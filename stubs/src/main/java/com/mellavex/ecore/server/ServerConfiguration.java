// Stand-in for the platform's server configuration.
package com.mellavex.ecore.server;

import org.springframework.stereotype.Component;

/** Reads the server settings kept by ServerConfigService in the work folder; unset ones are empty. */
@Component
public class ServerConfiguration {
	private final ServerConfigService service;

	public ServerConfiguration(ServerConfigService service) {
		this.service = service;
	}

	public String getString(String key, String def) {
		return (String) service.getServerConf().getProperty(key, String.class, def);
	}

	public Object getProperty(String key, Class<?> type, Object def) {
		return service.getServerConf().getProperty(key, type, def);
	}

	public String getServerindex() {
		return getString("serverindex", "");
	}

	public String getLoginurl() {
		return getString("loginurl", "");
	}

	public String getCopyright() {
		return getString("copyright", "");
	}

	public String getHomepage() {
		return getString("homepage", "");
	}

	public String getServerName() {
		return getString("servername", "");
	}

	public String getTheme() {
		return getString("theme", "");
	}
}
