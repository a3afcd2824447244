/*
 * Org service for org data stored as a tree, registered as a prototype-scoped Spring bean. It
 * works through an OrgTreeRepository looked up from the Spring context. init or cacheInit must run
 * before any call that reaches getOrgRepository, because repository is assigned only there. Each
 * public method delegates to AbstractOrgService: reads are @Cacheable in the cache and key
 * generator named on the class, and every write carries @CacheEvict(allEntries = true), so any
 * change empties that whole cache rather than individual entries.
 */
package com.mellavex.eacl.org.tree;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.org.AbstractOrgRepository;
import com.mellavex.eacl.org.AbstractOrgService;
import com.mellavex.eacl.org.OrgConditionParams;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.VirtualOrg;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.message.ClusterMessage;
import com.mellavex.ecore.cache.InheritableCacheConfig;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.helper.EntityDataManager;

import java.io.InputStream;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 通过Service接口，对外提供机构人员的服务<br>
 * 
 * 实现了父类AbstractOrgService，机构数据以树形结构存储
 */
 @Component("orgServiceTree")
 @Scope("prototype")
 @InheritableCacheConfig(cacheNames = "eacl_orgservice", keyGenerator = "OrgUserKeyGenerator")
public class OrgServiceTreeImpl extends AbstractOrgService {
	/**
	 * Injected by Spring and used only by synClusterCache.
	 */
	@Autowired
	private Cluster cluster;
	/**
	 * Null until init or cacheInit assigns it.
	 */
	private OrgTreeRepository repository;

	public OrgServiceTreeImpl() {

	}

	/**
	 * Looks up the shared repository bean and initialises it with the flag true; cacheInit uses
	 * the same bean but calls its cacheInit instead.
	 */
	public void init() {
		repository = (OrgTreeRepository) SpringContextHolder.getBean("OrgTreeRepository", OrgTreeRepository.class);

		repository.init(true);
	}

	public void cacheInit() {
		repository = (OrgTreeRepository) SpringContextHolder.getBean("OrgTreeRepository", OrgTreeRepository.class);

		repository.cacheInit();
	}

	/**
	 * Returns the repository to the base service; this is null if neither init method has run.
	 */
	protected AbstractOrgRepository getOrgRepository() {
		return repository;
	}

	@Override
	@CacheEvict(allEntries = true)
	public void add(Org org) {
		super.add(org);
	}

	@Override
	@CacheEvict(allEntries = true)
	public void delete(OrgContext context, String orgid) {
		super.delete(context, orgid);
	}

	@Override
	@CacheEvict(allEntries = true)
	public void modify(Org org) {
		super.modify(org);
	}

	@Override
	@Cacheable
	public Org query(OrgContext context, String orgid, boolean throwIfNotExists) {
		return super.query(context, orgid, throwIfNotExists);
	}

	@Override
	@CacheEvict(allEntries = true)
	public void lockOrgs(OrgContext context, String[] orgids, int model) {
		super.lockOrgs(context, orgids, model);
	}

	@Override
	@CacheEvict(allEntries = true)
	public void unlockOrgs(OrgContext context, String[] orgids, int model) {
		super.unlockOrgs(context, orgids, model);
	}

	@Override
	@CacheEvict(allEntries = true)
	public void importOrgs(InputStream in, Map<String, Object> options) throws Exception {
		super.importOrgs(in, options);
	}

	@Override
	@Cacheable
	public PageResult<Org> findOrgs(OrgContext context, String orgid, boolean rec, boolean isRoot,
			PageRequest pageRequest) {
		return super.findOrgs(context, orgid, rec, isRoot, pageRequest);
	}

	@Override
	@Cacheable
	public PageResult<Org> findOrgs(OrgContext context, String orgid, boolean rec, PageRequest pageRequest) {
		return super.findOrgs(context, orgid, rec, pageRequest);
	}

	@Override
	@Cacheable
	public PageResult<Org> findAll(OrgContext context, PageRequest pageRequest) {
		return super.findAll(context, pageRequest);
	}

	@Override
	@Cacheable
	public PageResult<Org> findRootOrgs(OrgContext context, PageRequest pageRequest) {
		return super.findRootOrgs(context, pageRequest);
	}

	@Override
	@Cacheable
	public PageResult<VirtualOrg> findVOrg(OrgContext context, String orgid, PageRequest pageRequest) {
		return super.findVOrg(context, orgid, pageRequest);
	}

	@Override
	@Cacheable
	public PageResult<Org> findOrgByVid(OrgContext context, String orgid, String vorgid, PageRequest pageRequest) {
		return super.findOrgByVid(context, orgid, vorgid, pageRequest);
	}

	@Override
	@Cacheable
	public PageResult<Org> search(OrgConditionParams param, OrgContext context, PageRequest pageRequest) {
		return super.search(param, context, pageRequest);
	}

	@Override
	@Cacheable
	public PageResult<Org> search(String text, OrgContext context, PageRequest pageRequest) {
		return super.search(text, context, pageRequest);
	}

	@Override
	@Cacheable
	public PageResult<Org> findHistory(String orgid, PageRequest pageRequest) {
		return super.findHistory(orgid, pageRequest);
	}

	@Override
	protected void doImportOrgs(InputStream in, Map<String, Object> options) throws Exception {
		// After the base import finishes, the table data is repaired against the repository's
		// entity info. The session is closed in finally, so it is released even if the repair
		// throws.
		super.doImportOrgs(in, options);
		Session session = this.getSession();
		try {
			// 修复数据库
			EntityDataManager.repairData(session, repository.getEntityInfo());
		} finally {
			session.close();
		}
	}

	@Override
	public void repairTable() throws Exception {
		// Table repair carries no cache eviction, so cached reads are not cleared by this call.
		this.repository.repairTable();
	}

	@Override
	@CacheEvict(allEntries = true)
	public void clear() {
		super.clear();
	}

	@Override
	public void synClusterCache(boolean isCleanUser) {
		// Acts only when running in a cluster. This node's user-service cache is cleared only when
		// isCleanUser is true, and that flag is passed to the other nodes in the "orgservicecache"
		// sync message; this node's org cache is not cleared here.
		if (cluster.isCluster()) {
			ClusterMessage param = ClusterMessage.create();
			if (isCleanUser) {
				this.getUserService().cleanCache();
				param.setParam("isCleanUser", true);
			} else {
				param.setParam("isCleanUser", false);
			}
			cluster.syncResource("EACL", "", "orgservicecache", param);
		}
	}

	@Override
	@CacheEvict(allEntries = true)
	public void cleanCache() {
		// Clears the repository's own cache, and the annotation also empties this service's cache.
		this.repository.cleanCache();
	}
}
