/*
 * Exposes an organisation library kept in an external database as a read-only organisation
 * service. Add, delete, modify, import, lock and unlock are each rejected through
 * ExceptionHandler, and each uses its own message key. Reads are delegated to an
 * OrgThirdTreeRepository looked up from the Spring context. findAll reads the repository field
 * directly, so init, cacheInit or getOrgRepository must have set it first.
 */
package com.mellavex.eacl.org.thirdtree;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.org.AbstractOrgRepository;
import com.mellavex.eacl.org.AbstractOrgService;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.ExceptionHandler;

import java.io.InputStream;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 第三方机构库服务实现类<br>
 *
 */
@Component("orgServiceThirdTree")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class OrgServiceThirdDbImpl extends AbstractOrgService {

	/**
	 * Repository shared by every read method; it is set by init, by cacheInit or by the first
	 * getOrgRepository call.
	 */
	private OrgThirdTreeRepository repository;

	@Override
	public void init() {
		repository = SpringContextHolder.getBean("OrgThirdTreeRepository", OrgThirdTreeRepository.class);
		repository.init(true);
	}

	@Override
	public void cacheInit() {
		// Looks the bean up again rather than reusing the field, so a repository prepared by init
		// is replaced here and only its cache is initialised.
		repository = SpringContextHolder.getBean("OrgThirdTreeRepository", OrgThirdTreeRepository.class);
		repository.cacheInit();
	}

	@Override
	protected AbstractOrgRepository getOrgRepository() {
		// Lazy lookup without init, so callers that only need the repository for base-class logic
		// do not trigger repository.init.
		if (repository == null)
			repository = SpringContextHolder.getBean("OrgThirdTreeRepository", OrgThirdTreeRepository.class);

		return this.repository;
	}

	@Override
	protected void doAdd(Org org) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.thirdtree.orgmanagerthirddbimpl.thirdorgncantadd",
				"当前正在使用第三方机构库，不支持添加机构");
	}

	@Override
	protected void doDelete(OrgContext context, String orgid) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.thirdtree.orgmanagerthirddbimpl.thirdorgcantdelete",
				"当前正在使用第三方机构库，不支持删除机构");
	}

	@Override
	protected void doModify(Org org) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.thirdtree.orgmanagerthirddbimpl.thirdcantmodify",
				"当前正在使用第三方机构库，不支持修改机构");
	}

	@Override
	protected void doImportOrgs(InputStream in, Map<String, Object> options) throws Exception {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.thirdtree.orgmanagerthirddbimpl.thirdcantimport",
				"当前正在使用第三方机构库，不支持导入机构");
	}

	@Override
	public PageResult<Org> findAll(OrgContext context, PageRequest pageRequest) {
		return repository.browseAll(context, pageRequest);
	}

	@Override
	protected void changeLockStatus(OrgContext context, final String[] orgids, final int model, final boolean lockstatus) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.thirdtree.orgmanagerthirddbimpl.thirdcantlock",
				"当前正在使用第三方机构库，不支持锁定解锁");
	}

}
