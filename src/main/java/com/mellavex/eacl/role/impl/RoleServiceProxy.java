/*
 * Serves as the primary RoleService bean, so injection by type receives this proxy. It forwards
 * every call unchanged to a delegate chosen in init from RoleConfig: the "roleServiceThird" bean
 * when third-party roles are enabled, otherwise "roleServiceImpl". It adds no checks or caching of
 * its own, and its behaviour is entirely that of the delegate. reinit repeats the selection so
 * changed configuration takes effect, while setRoleService replaces the delegate directly until
 * the next reinit.
 */
package com.mellavex.eacl.role.impl;

import com.mellavex.eacl.role.AbstractRoleService;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleConfig;
import com.mellavex.eacl.role.RoleRelation;
import com.mellavex.eacl.role.RoleService;
import com.mellavex.eacl.role.repository.RoleAuthRelationRepository;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.orm.EntityInfo;

import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * <p>
 * Title: RoleServiceProxy.java
 * </p>
 * <p>
 * Description: 角色服务实现代理。
 */
@Primary
@Service
public class RoleServiceProxy extends AbstractRoleService{

	private RoleService roleService;

	@Autowired
	private RoleConfig roleConfig;

    /**
     * <p>
     * Title: init
     * </p>
     * <p>
     * Description: 根据配置选择使用的角色服务实现
     * </p>
     */
    @PostConstruct
    public void init() {
    	if(roleConfig.isEnableThirdRole()){
    		roleService = SpringContextHolder.getBean("roleServiceThird", RoleService.class);
    		if(roleConfig.isEnableRelation()){
    			// The result is discarded. The call runs only for its effect on the delegate, and
    			// any exception it throws propagates out of init.
    			roleService.getRoleAuthRelationRepository();
    		}
    	}else{
    		roleService = SpringContextHolder.getBean("roleServiceImpl", RoleService.class);
    	}
    }

	@Override
    public void reinit() {
        // Reads RoleConfig again and may switch to the other delegate bean.
        init();
    }

	public void setRoleService(RoleService roleService) {
		// An injected delegate stays in place only until reinit chooses again from RoleConfig.
		this.roleService = roleService;
	}

	@Override
	public Role find(String id) {
		// roleService is null until init has run, so these calls depend on bean initialisation
		// having finished.
		return roleService.find( id );
	}

	@Override
	public Role add(Role role) {
		return roleService.add( role );
	}

	@Override
	public boolean remove(String id) {
		return roleService.remove( id );
	}

	@Override
	public void save(Role role) {
		roleService.save( role );
	}

	@Override
	public RoleRelation addRoleRelation(RoleRelation relation) {
		return roleService.addRoleRelation( relation );
	}

	@Override
	public void removeRelation(String parent, String roleid) {
		roleService.removeRelation( parent, roleid );
	}

	@Override
	public Role getRoleParent(String roleid) {
		return roleService.getRoleParent( roleid );
	}

	@Override
	public Collection<Role> getRoleChildren(String roleid, boolean rec) {
		return roleService.getRoleChildren( roleid, rec );
	}

	@Override
	public File[] exportRole(List<String> roleids, File dir) throws Exception {
		return roleService.exportRole( roleids, dir );
	}

	@Override
	public Collection<Role> findAll() {
		return roleService.findAll();
	}

	@Override
	public EntityInfo<Role> getRoleEntity() {
		return roleService.getRoleEntity();
	}

	@Override
	public EntityInfo<RoleRelation> getRoleRelEntity() {
		return roleService.getRoleRelEntity();
	}

	@Override
	public RoleAuthRelationRepository getRoleAuthRelationRepository() {
		// When "roleServiceImpl" is the delegate, this reaches its version, which reports the
		// operation as unsupported.
		return roleService.getRoleAuthRelationRepository();
	}

	@Override
	public void cleanCache() {
		roleService.cleanCache();
	}
}
