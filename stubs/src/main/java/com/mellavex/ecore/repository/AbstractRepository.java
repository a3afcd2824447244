// Stand-in for the platform's base repository: CRUD, paging and counting through the ORM.
package com.mellavex.ecore.repository;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.core.annotation.AnnotatedElementUtils;

import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.domain.RootEntity;
import com.mellavex.ecore.server.WebService;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.jdbc.orm.Query;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.Update;
import com.mellavex.jdbc.orm.cache.ORMCacheManager;
import com.mellavex.jdbc.orm.helper.EntityAdvFunc;
import com.mellavex.jdbc.orm.impl.ORMUtil;
import com.mellavex.util.UNID;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;

/**
 * A repository of the entity mapped by @ApplicationRepository(path). At start the mapping is loaded, registered
 * and its table repaired. Every operation runs on getCurrentSession() and then calls closeCurrentSession.
 */
public abstract class AbstractRepository<T> implements Repository<T> {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractRepository.class);
	@Autowired
	protected EntityInfoManager entityInfoManager;
	@Autowired
	private ObjectProvider<WebService> webService;
	@Autowired
	private ObjectProvider<CacheManager> cacheManager;
	private EntityInfo<T> entityInfo;

	public AbstractRepository() {
	}

	@PostConstruct
	public void init() {
		initRepository(true);
	}

	/** Loads and registers the mapping, then repairs the table when asked. */
	protected void initRepository(boolean repairTable) {
		long start = System.currentTimeMillis();
		ApplicationRepository ar = AnnotatedElementUtils.findMergedAnnotation(getClass(), ApplicationRepository.class);
		if (ar == null)
			throw new ORMException("com.mellavex.ecore.repository.abstractrepository.nopath", "仓库{0}没有@ApplicationRepository(path)",
					new Object[] { getClass().getName() });
		entityInfo = loadEntityInfo(ar.path());
		entityInfoManager.addEntity(entityInfo);
		if (repairTable)
			repairTable();
		LOG.info(I18N.getString("com.mellavex.ecore.repository.abstractrepository.initinfo", "添加实体{0}耗时{1}毫秒，共{2}个实体",
				new Object[] { getEntityName(), System.currentTimeMillis() - start, entityInfoManager.size() }));
	}

	/** The mapping at a classpath path. */
	protected EntityInfo<T> loadEntityInfo(String path) {
		try (InputStream in = getClass().getResourceAsStream(path)) {
			if (in == null)
				throw new ORMException("com.mellavex.ecore.repository.abstractrepository.nomapping", "实体定义文件{0}不存在", new Object[] { path });
			return entityInfoManager.loadEntityFrom(in);
		} catch (IOException e) {
			throw new ORMException("com.mellavex.ecore.repository.abstractrepository.readfail", "读取实体定义文件失败", e);
		}
	}

	/** Creates or widens the entity's table from the mapping. */
	public void repairTable() {
		Session s = entityInfoManager.getSessionFactory().openSession();
		try {
			EntityAdvFunc.repairTable(s, getEntityName(), null);
		} finally {
			s.close();
		}
	}

	public EntityInfo<T> getEntityInfo() {
		return entityInfo;
	}

	protected String getEntityName() {
		return entityInfo.getEntityName();
	}

	/** A session of the default data source. */
	protected Session getCurrentSession() {
		return entityInfoManager.getSessionFactory().openSession();
	}

	/** Called after each operation on getCurrentSession(); the default session needs no closing. */
	protected void closeCurrentSession(Session session) {
	}

	protected void closeConnection(Connection conn) {
	}

	/** The logged-in user's id, or null. */
	protected String getCurrentLoginId() {
		WebService ws = webService.getIfAvailable();
		return ws == null ? null : ws.getLoginId();
	}

	/** Drops this repository's Spring cache (named after its class) and the ORM rows of its entity. */
	public void cleanCache() {
		CacheManager cm = cacheManager.getIfAvailable();
		Cache c = cm == null ? null : cm.getCache(getClass().getName());
		if (c != null)
			c.clear();
		if (entityInfo != null)
			ORMCacheManager.getInstance().clearCache(null, getEntityName());
	}

	public void distory() {
		entityInfoManager.remove(getEntityName());
		cleanCache();
	}

	@SuppressWarnings("unchecked")
	private Class<T> bean() {
		return entityInfo.getBean();
	}

	private Property pk() {
		Property p = entityInfo.getPrimaryKey();
		if (p == null)
			throw new ORMException("com.mellavex.jdbc.orm.queryexecuter.nopk", "实体{0}没有主键", new Object[] { getEntityName() });
		return p;
	}

	/** Primary-key lookup, null if absent. */
	public T find(String id) {
		Session s = getCurrentSession();
		try {
			return s.createQuery(bean(), getEntityName()).get(id);
		} finally {
			closeCurrentSession(s);
		}
	}

	/** INSERT; returns the entity. A RootEntity without id or dates gets a new id and the current time. */
	public T add(T entity) {
		if (entity instanceof RootEntity r) {
			if (r.getId() == null || r.getId().isEmpty())
				r.setId(UNID.randomID());
			if (r.getCreateDate() == null)
				r.setCreateDate(new java.util.Date());
			if (r.getModifyDate() == null)
				r.setModifyDate(r.getCreateDate());
		}
		Session s = getCurrentSession();
		try {
			s.add(getEntityName(), entity);
			return entity;
		} finally {
			closeCurrentSession(s);
		}
	}

	/** UPDATE by primary key of the given properties, or all of them. */
	public void save(T entity, String... properties) {
		Session s = getCurrentSession();
		try {
			s.update(getEntityName(), entity, properties);
		} finally {
			closeCurrentSession(s);
		}
	}

	public boolean remove(String id) {
		Session s = getCurrentSession();
		try {
			return s.delete(getEntityName(), new Expression(pk().getName() + "=?"), id) > 0;
		} finally {
			closeCurrentSession(s);
		}
	}

	public boolean remove(T entity) {
		Object id = ORMUtil.getValue(entity, pk().getName());
		Session s = getCurrentSession();
		try {
			return s.delete(getEntityName(), new Expression(pk().getName() + "=?"), id) > 0;
		} finally {
			closeCurrentSession(s);
		}
	}

	public void removeAll() {
		Session s = getCurrentSession();
		try {
			s.delete(getEntityName());
		} finally {
			closeCurrentSession(s);
		}
	}

	public void removeAll(Expression where, Object... params) {
		Session s = getCurrentSession();
		try {
			s.delete(getEntityName(), where, params);
		} finally {
			closeCurrentSession(s);
		}
	}

	public long count() {
		return count(null);
	}

	public long count(Expression where, Object... params) {
		Session s = getCurrentSession();
		try {
			return s.createQuery(bean(), getEntityName()).query(where, null, params).calcTotalCount();
		} finally {
			closeCurrentSession(s);
		}
	}

	public Collection<T> findAll() {
		return findAll(null).list();
	}

	public PageResult<T> findAll(PageRequest page) {
		return findAll(page, null, null, new Object[0]);
	}

	public PageResult<T> findAll(PageRequest page, Expression where, Object... params) {
		return findAll(page, null, where, params);
	}

	/** A page (all rows when page is null) of the matching rows, sorted by the page's sort, loading only fields when given. */
	public PageResult<T> findAll(PageRequest page, QueryList fields, Expression where, Object... params) {
		Session s = getCurrentSession();
		try {
			Query<T> q = s.createQuery(bean(), getEntityName());
			String sort = page == null || page.getSort() == null ? null : page.getSort().toOrderByString();
			Collection<String> names = fields == null ? null : fields.getProperties(entityInfo);
			String[] props = names == null || names.isEmpty() ? null : names.toArray(new String[0]);
			return new PageResult<T>(q.query(where, sort, props, params), page);
		} finally {
			closeCurrentSession(s);
		}
	}

	/** Bulk UPDATE of the setter's properties on the matching rows. */
	public void update(PropertySetter set, Expression where, Object... params) {
		Session s = getCurrentSession();
		try {
			Update<T> u = s.createUpdate(bean(), getEntityName());
			for (Map.Entry<String, Object> en : set.getValues().entrySet())
				u.setPropertyValue(en.getKey(), en.getValue());
			u.setCondition(where, params);
			u.executeUpdate();
		} finally {
			closeCurrentSession(s);
		}
	}
}
