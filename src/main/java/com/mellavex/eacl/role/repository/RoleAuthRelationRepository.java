/*
 * Finds which third-party roles are granted to given users or organizations. The query matches
 * rows by (authid, authType) pairs and drops rows without operations or with other auth types. It
 * keeps one role-typed PmHost per role, carrying the role's owner id read from the third-party
 * role table.
 */
package com.mellavex.eacl.role.repository;

import com.mellavex.eacl.permission.AuthType;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.role.Role;
import com.mellavex.eacl.role.RoleAuthRelationEntity;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.cache.DisableCache;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * 角色和 机构/用户关联表仓库
 *
 */
@ApplicationRepository(path = "/config/role/role-userorg-third-entity.xml")
@Lazy
@DisableCache
public class RoleAuthRelationRepository extends AbstractThirdRepository<RoleAuthRelationEntity> {

    @Autowired
    private RoleThirdRepository roleThirdRepository;

    /**
     * 根据pmhost 查询上面的角色
     * @param hosts
     * @return 角色对应的PmHost列表
     */
    public List<PmHost> findRolesByAuths(Collection<PmHost> hosts) {
        List<PmHost> PmHosts = new ArrayList<PmHost>();
        if (hosts != null && !hosts.isEmpty()) {
            List<Object> paramList = new ArrayList<Object>();
            StringBuilder str = new StringBuilder();
            int i = 0;
            for (PmHost host : hosts) {
                if (i > 0) {
                    str.append(" or ");
                }
                // Each host adds one pair group and two parameters in the same order; two hosts
                // give "(authid=? and authType=?) or (authid=? and authType=?)" with [id1, type1,
                // id2, type2].
                str.append("(authid=? and authType=?)");
                paramList.add(host.getAuthid());
                paramList.add(host.getAuthType());
                i++;
            }
            if (paramList.size() == 0) {
                return PmHosts;
            }
            Collection<RoleAuthRelationEntity> list = findAll(null, new Expression(str.toString()), ArrayFunc.list2array(paramList, Object.class)).list();
            Map<String, PmHost> map = new HashMap<>();
            for (RoleAuthRelationEntity entity : list) {
                String roleId = entity.getRoleid();
                String authid = entity.getAuthid();
                int authtype = entity.getAuthtype();
                String opers = entity.getOpers();
                if (StrFunc.isNull(opers)) {
                    continue;
                }
                // Only user and organization grants become PmHosts; the host is tagged with the
                // ROLE type and keeps the grant's opers, authid and authType as entries.
                if ((authtype == AuthType.USER.getType() || authtype == AuthType.ORG.getType())) {
                    PmHost pmHost = PmHost.createPmHost(roleId, AuthType.ROLE.getType());
                    pmHost.put("opers", opers);
                    pmHost.put("authid", authid);
                    pmHost.put("authType", authtype);
                    PmHost exist = map.get(roleId);
                    if (map.get(roleId) == null) {
                        // On the first row for a role, roles missing from the third-party role
                        // table are skipped, and the owner id is looked up once here.
                        Role role = (Role) roleThirdRepository.find(roleId);
                        if (role == null) {
                            continue;
                        }
                        String ownerid = role.getOwnerid();
                        pmHost.put("ownerid", ownerid);
                        map.put(roleId, pmHost);
                    } else {
                        int existAuthType = StrFunc.parseInt(exist.get("authType"), -1);
                        String ownerid = (String) exist.get("ownerid");
                        // A later row for the same role replaces the kept host only when its auth
                        // type number is larger, and the owner id is copied over so the role table
                        // is read once per role; equal or smaller types keep the earlier row.
                        if (authtype > existAuthType) {
                            pmHost.put("ownerid", ownerid);
                            map.put(roleId, pmHost);
                        }
                    }
                }
            }
            // The order follows the HashMap, so callers get no fixed order.
            Collection<PmHost> values = map.values();
            PmHosts.addAll(values);
            return PmHosts;
        }
        return PmHosts;
    }
}
