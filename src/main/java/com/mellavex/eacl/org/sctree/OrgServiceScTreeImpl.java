/*
 * Organisation service for the slowly changing tree model. It obtains an OrgScTreeRepository bean
 * from the Spring context, initialises it and delegates to it. Imports are allowed only when the
 * module option is 0.
 */
package com.mellavex.eacl.org.sctree;

import com.mellavex.eacl.org.AbstractOrgRepository;
import com.mellavex.eacl.org.AbstractOrgService;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;

import java.io.InputStream;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("orgServiceScTree")
@Scope("prototype")
public class OrgServiceScTreeImpl extends AbstractOrgService {
	/**
	 * This field is only set by init, cacheInit or getOrgRepository, so repairTable needs one of
	 * those calls to run first.
	 */
	private OrgScTreeRepository repository;
	@Override
	public void init() {
		// The bean has prototype scope, so each lookup returns a new repository that is then
		// initialised.
		repository = SpringContextHolder.getBean("OrgScTreeRepository", OrgScTreeRepository.class);
		repository.init(true);
	}
	@Override
	public void cacheInit() {
		repository = SpringContextHolder.getBean("OrgScTreeRepository", OrgScTreeRepository.class);
		repository.cacheInit();		
	}
	@Override
	protected AbstractOrgRepository getOrgRepository() {
		if (repository == null) 
			repository = SpringContextHolder.getBean("OrgScTreeRepository", OrgScTreeRepository.class);
		return repository;
	}

	@Override
	public void repairTable() throws Exception {
		repository.repairTable();
	}

	@Override
	protected void doImportOrgs(InputStream in, Map<String, Object> options) throws Exception {
		// A missing or unparsable module option counts as 0. Any other value raises an exception
		// before any data is read.
		int module = StrFunc.parseInt(options.get("module"), 0);
		if (module != 0) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eacl.org.sctree.orgmanagersctreeimpl.slowchangeorgnotsupportimport",
					"\u7f13\u6162\u53d8\u5316\u673a\u6784\u4e0d\u652f\u6301\u5bfc\u5165i\u6216\u8005bi\u7684\u673a\u6784\u5e93");
			return;
		}
		super.doImportOrgs(in, options);
	}

}
