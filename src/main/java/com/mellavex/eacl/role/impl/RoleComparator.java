/*
 * Orders roles by ascending orderBy and breaks ties by comparing id strings. getRoleChildren sorts
 * its result with it.
 */
package com.mellavex.eacl.role.impl;

import com.mellavex.eacl.role.Role;

import java.util.Comparator;

class RoleComparator implements Comparator<Role> {
    @Override
    public int compare(Role role1, Role role2) {
        if (role1.getOrderBy() != role2.getOrderBy()) {
            return role1.getOrderBy() - role2.getOrderBy();
        }
        return role1.getId().compareTo(role2.getId());
    }
}
