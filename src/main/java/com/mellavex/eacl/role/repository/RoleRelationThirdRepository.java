package com.mellavex.eacl.role.repository;

import com.mellavex.eacl.role.RoleRelation;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.cache.DisableCache;

import org.springframework.context.annotation.Lazy;

/**
 * 角色和角色关联关系仓库
 *
 */
@ApplicationRepository(path= "/config/role/rolerelation-third-entity.xml")
@Lazy
@DisableCache
public class RoleRelationThirdRepository extends AbstractThirdRepository<RoleRelation> {

}
