/*
 * Organisation service that ties a ThirdDbOrgTestRep to a given data source name and entity
 * mapping. The constructor stores both. init, cacheInit and getOrgRepository pass them on when
 * looking up the prototype repository, so each lookup yields a repository for the same source.
 */
package com.mellavex.eacl.org.thirdtree;

import com.mellavex.eacl.org.AbstractOrgRepository;
import com.mellavex.eacl.org.AbstractOrgService;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.ecore.spring.SpringContextHolder;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("ThirdDbOrgTestSer")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ThirdDbOrgTestSer extends AbstractOrgService {

    private ThirdDbOrgTestRep repository;
    private String dsName;
    private OrgEntityInfoBean orgEntity;

    public ThirdDbOrgTestSer(){

    }

    public ThirdDbOrgTestSer(String dsName,OrgEntityInfoBean orgEntity){
        this.dsName=dsName;
        this.orgEntity=orgEntity;
    }

    @Override
    public void init() {
        // dsName and orgEntity are passed as constructor arguments; with the no-argument
        // constructor both are null.
        repository = SpringContextHolder.getBean(ThirdDbOrgTestRep.class, new Object[]{dsName, orgEntity});
        repository.init(true);
    }

    @Override
    public void cacheInit() {
        repository = SpringContextHolder.getBean(ThirdDbOrgTestRep.class, new Object[]{dsName, orgEntity});
        repository.cacheInit();
    }

    @Override
    protected AbstractOrgRepository getOrgRepository() {
        // Lazy lookup that runs neither repository.init nor repository.cacheInit.
        if (repository == null){
            repository = SpringContextHolder.getBean(ThirdDbOrgTestRep.class, new Object[]{dsName, orgEntity});
        }
        return this.repository;
    }
}
