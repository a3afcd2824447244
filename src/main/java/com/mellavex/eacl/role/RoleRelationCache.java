/*
 * Keeps an in-memory two-way index of role hierarchy edges, and this object is what
 * RoleRelationCacheManager caches. Each RoleRelation is fed through addRelation, which records the
 * same edge in the parent-to-children map and in the child-to-parent map, so both maps always
 * describe the same graph. checkCycle and checkContains walk the child-to-parent map upward from a
 * proposed parent. getAllRoleChildren walks the parent-to-children map downward.
 */
package com.mellavex.eacl.role;

import com.mellavex.util.StrFunc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RoleRelationCache implements Serializable {

    private static final long serialVersionUID = 1627328080260116175L;

    // 父-子映射
    private Map<String, Set<String>> parentChildRelation = new HashMap<>();

    // 子-父映射
    private Map<String, Set<String>> childParentRelation = new HashMap<>();

    /**
     * A null collection is ignored, and each element goes through the single-relation overload.
     */
    public void addRelation(Collection<RoleRelation> relations) {
        if (relations != null) {
            Iterator<RoleRelation> iterator = relations.iterator();
            while (iterator.hasNext()) {
                addRelation(iterator.next());
            }
        }
    }

    /**
     * The parent goes through StrFunc.null2blank before it becomes a key in both maps. Because the
     * values are HashSets, adding the same edge twice leaves a single entry.
     */
    public void addRelation(RoleRelation relation) {
        // 父id置空会导致cache有问题
        String parent = StrFunc.null2blank(relation.getParent());
        String child = relation.getRoleId();

        // A set is created the first time a parent is seen, so stored sets are never empty when
        // built here.
        if (parentChildRelation.containsKey(parent)) {
            parentChildRelation.get(parent).add(child);
        } else {
            Set<String> childs = new HashSet<>();
            childs.add(child);
            parentChildRelation.put(parent, childs);
        }

        // This mirrors the block above for the reverse direction, keeping both maps in step.
        if (childParentRelation.containsKey(child)) {
            childParentRelation.get(child).add(parent);
        } else {
            Set<String> parents = new HashSet<>();
            parents.add(parent);
            childParentRelation.put(child, parents);
        }
    }

    /**
     * 给定角色和父角色，判断增加角色关系是否会造成循环上级
     *
     * @param parent
     *            父
     * @param child
     *            子
     * @return
     */
    public boolean checkCycle(String parent, String child) {
        // The parent must be non-null, because String.equals is called on it. Making a role its
        // own parent counts as a cycle.
        if (parent.equals(child)) {
            return true;
        }
        // Example: with edges A→B and B→C, checkCycle("C","A") finds the parents of C to be {B},
        // which does not contain A. checkContains then looks up the parents of B, which are {A},
        // and returns true, because adding C as parent of A would close a loop.
        if (childParentRelation.containsKey(parent)) {
            Set<String> parents = childParentRelation.get(parent);
            if (parents == null || parents.isEmpty()) {
                return false;
            }
            if (parents.contains(child)) {
                return true;
            }

            return checkContains(parents, child);
        }

        return false;
    }

    /**
     * Does a depth-first search over the ancestors of every role in parents, returning true at the
     * first ancestor set that holds roleid. Roles with no recorded parents are skipped.
     */
    private boolean checkContains(Set<String> parents, String roleid) {
        Iterator<String> it = parents.iterator();
        while (it.hasNext()) {
            String parent = it.next();
            Set<String> currentparents = childParentRelation.get(parent);
            if (currentparents == null || currentparents.isEmpty()) {
                continue;
            } else if (currentparents.contains(roleid)) {
                return true;
            } else if (checkContains(currentparents, roleid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据父得到子
     *
     * @param parent
     *            父节点
     * @return
     */
    public Collection<String> getChilds(String parent) {
        // Returns the set stored in the map itself, or null for an unknown parent.
        return parentChildRelation.get(parent);
    }

    /**
     * 获取所有角色子
     *
     * @param roleid
     * @return
     */
    public Collection<String> getAllRoleChildren(String roleid) {
        // 得到的子角色
        Collection<String> result = new ArrayList<>();
        // 直接子角色
        Set<String> children = parentChildRelation.get(roleid);
        // A role with no children returns the map value directly, which is null, not an empty
        // list.
        if (children == null || children.isEmpty()) {
            return children;
        }
        // Results are in depth-first pre-order, and because result is a list, a role reached by
        // two paths appears twice. For example, A→B, A→C, B→D and C→D give [B, D, C, D].
        Iterator<String> it = children.iterator();
        while (it.hasNext()) {
            String child = it.next();
            result.add(child);
            // 直接子角色的子角色
            Collection<String> childs = getAllRoleChildren(child);
            if (childs != null) {
                result.addAll(childs);
            }
        }
        return result;
    }

    /**
     * 根据子得到父
     *
     * @param child
     *            子节点
     * @return 父点
     */
    public Collection<String> getParent(String child) {
        // Returns the stored set of parents, or null when the role has none recorded.
        return childParentRelation.get(child);
    }
}
