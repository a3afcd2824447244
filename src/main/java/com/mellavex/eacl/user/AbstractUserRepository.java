/*
 * Base repository for User entities. Their metadata comes from a mapping document parsed by
 * UserEntityInfoParser. Startup initialisation is opt-in: the no-argument init does nothing and
 * init(true) runs the inherited one. distory unregisters the entity and clears the cache.
 */
package com.mellavex.eacl.user;

import com.mellavex.eacl.OrgConfig;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.orm.EntityInfo;

import org.w3c.dom.Document;


/**
 * 用户信息数据访问层接口实现，用于操作用户表.<br>
 */
public abstract class AbstractUserRepository extends AbstractRepository<User> implements UserRepository {

    /**
     * 获取机构配置信息
     *
     * @return OrgConfig
     */
    protected OrgConfig getOrgConfig() {
        return SpringContextHolder.getBean(UserOrgServiceFactory.class).getOrgConfig();
    }

    public AbstractUserRepository() {
        super();
    }


    /**
     * 重置缓存
     */
    public void cacheInit() {
        super.initRepository(false);
    }


    /**
     * Any entity already registered under the parsed name is removed from entityInfoManager before
     * returning, so a reload replaces the stale metadata.
     */
    protected EntityInfo<User> loadEntityInfo(String path) {
        Document doc = VfsHelper.loadConfigFile(path);
        EntityInfo<User> entity = new UserEntityInfoParser(doc).parse();
        entityInfoManager.remove(entity.getEntityName());
        return entity;
    }

    @Override
    public void init() {
        //do nothing ,为了阻止父类的init函数调用
    }

    /**
     * Callers must pass true to get the inherited initialisation that the overridden init
     * suppresses.
     */
    public void init(boolean init) {
        if (init) {
            super.init();
        }
    }

    @Override
    public void distory() {
        entityInfoManager.remove(this.getEntityInfo().getEntityName());
        cleanCache();
    }
}
