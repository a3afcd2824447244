/*
 * Defines the role operations: lookup, create, remove and save; maintaining parent-child relations
 * and reading parents or children; exporting roles and relations to files; exposing ORM entity
 * metadata; and resetting cached state. RoleServiceImpl implements it directly, and
 * RoleServiceProxy forwards each call to a chosen implementation.
 */
package com.mellavex.eacl.role;

import com.mellavex.eacl.role.repository.RoleAuthRelationRepository;
import com.mellavex.jdbc.orm.EntityInfo;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface RoleService {

	public void reinit();

    public Role find(String id);

    public Role add(Role role);

    public boolean remove(String id);

	public void save(Role role);

    /**
     * <p>
     * Title: addRoleRelation
     * </p>
     * <p>
     * Description: 返回增加roleRelation中parent-roleId的关系
     * </p>
     *
     * @param relation
     * @return
     */
    public RoleRelation addRoleRelation(RoleRelation relation);

    public void removeRelation(String parent, String roleid);

    public Role getRoleParent(String roleId);

    /**
     * In RoleServiceImpl, includeSubRole true returns all descendants and false returns only
     * direct children.
     */
    public Collection<Role> getRoleChildren(String roleId, boolean includeSubRole);

	public File[] exportRole(List<String> roleids, File dir) throws Exception;

	public Collection<Role> findAll();

	public EntityInfo<Role> getRoleEntity();

	public EntityInfo<RoleRelation> getRoleRelEntity();

	public RoleAuthRelationRepository getRoleAuthRelationRepository();

	public void cleanCache();
}
