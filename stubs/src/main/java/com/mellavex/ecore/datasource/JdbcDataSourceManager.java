// Stand-in for the platform's data-source manager (bean).
package com.mellavex.ecore.datasource;

import java.util.List;

import org.springframework.stereotype.Component;

import com.mellavex.jdbc.ConnectFactoryManager;

@Component
public class JdbcDataSourceManager {
	private final ConnectFactoryManager connFactoryManager;

	public JdbcDataSourceManager(ConnectFactoryManager connFactoryManager) {
		this.connFactoryManager = connFactoryManager;
	}

	/** Names of the configured JDBC data sources besides the default one, as a new mutable list. */
	public List<String> listDataSourceNames() {
		return connFactoryManager.listNames();
	}
}
