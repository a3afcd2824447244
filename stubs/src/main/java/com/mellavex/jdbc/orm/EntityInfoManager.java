// Stand-in for the platform's registry of ORM entities (bean).
package com.mellavex.jdbc.orm;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

import com.mellavex.jdbc.ConnectFactoryManager;
import com.mellavex.jdbc.DefaultConnectionFactory;
import com.mellavex.jdbc.orm.impl.SessionImpl;

/** Entity definitions keyed by entity name, and session factories per data source. */
@Component("jdbc_entityinfomgr")
public class EntityInfoManager {
	private final Map<String, EntityInfo<?>> entities = new ConcurrentHashMap<>();
	private final ConnectFactoryManager connFactoryManager;

	public EntityInfoManager(ConnectFactoryManager connFactoryManager) {
		this.connFactoryManager = connFactoryManager;
	}

	/** The session factory of the default data source. */
	public SessionFactory getSessionFactory() {
		return getSessionFactory("");
	}

	/** The default session factory as a bean. */
	@Bean("jdbc_sessionfactory")
	SessionFactory defaultSessionFactory() {
		return getSessionFactory("");
	}

	/** The session factory of a named data source; null or "" is the default one. */
	public SessionFactory getSessionFactory(String dsName) {
		DefaultConnectionFactory cf = (DefaultConnectionFactory) connFactoryManager.getConnectionFactory(dsName, true);
		return () -> new SessionImpl(cf, this);
	}

	public void addEntity(EntityInfo<?> e) {
		if (e == null || e.getEntityName() == null || e.getEntityName().length() == 0)
			throw new ORMException("com.mellavex.jdbc.orm.entityinfomanager.noname", "实体名不能为空");
		entities.put(e.getEntityName(), e);
	}

	public void remove(String entityName) {
		if (entityName != null)
			entities.remove(entityName);
	}

	public int size() {
		return entities.size();
	}

	@SuppressWarnings("rawtypes")
	public EntityInfo getEntity(String entityName) {
		return entityName == null ? null : entities.get(entityName);
	}

	/** Parses a mapping XML with the base parser; the entity is not registered. */
	@SuppressWarnings("unchecked")
	public <T> EntityInfo<T> loadEntityFrom(InputStream in) {
		if (in == null)
			throw new ORMException("com.mellavex.jdbc.orm.entityinfomanager.nofile", "实体定义文件不存在");
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			return new EntityInfoParser(f.newDocumentBuilder().parse(in)).parse();
		} catch (ORMException e) {
			throw e;
		} catch (Exception e) {
			throw new ORMException("com.mellavex.jdbc.orm.entityinfomanager.parsefail", "解析实体定义失败", e);
		}
	}
}
