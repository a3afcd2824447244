/*
 * Builds a RoleRelationCache from every row of RoleRelationRepository and lets Spring cache it
 * under one fixed key. cleanCache evicts everything, so the next getRelationCache rebuilds it from
 * the database.
 */
package com.mellavex.eacl.role;

import com.mellavex.eacl.role.repository.RoleRelationRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
@CacheConfig(cacheNames = "role_RoleRelationCache")
public class RoleRelationCacheManager {


    @Autowired
    private RoleRelationRepository relationrep;

    /**
     * The constant key means every call after the first returns the same instance until cleanCache
     * runs.
     */
    @Cacheable(key = "'rolerelation'")
    public RoleRelationCache getRelationCache() {
        RoleRelationCache cache = new RoleRelationCache();
        cache.addRelation(relationrep.findAll());
        return cache;
    }

    @CacheEvict(allEntries = true)
    public void cleanCache() {
    }
}
