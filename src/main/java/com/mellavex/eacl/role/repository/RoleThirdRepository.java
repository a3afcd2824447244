package com.mellavex.eacl.role.repository;

import com.mellavex.eacl.role.Role;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.cache.DisableCache;

import org.springframework.context.annotation.Lazy;

/**
 * 第三方角色 表仓库
 *
 */
@ApplicationRepository(path= "/config/role/role-third-entity.xml")
@DisableCache
@Lazy
public class RoleThirdRepository extends AbstractThirdRepository<Role> {

}
