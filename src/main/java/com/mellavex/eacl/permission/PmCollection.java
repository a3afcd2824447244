/*
 * Indexes permissions two ways for lookup. Each added permission goes into either the normal map
 * or the deny map, keyed by its resource id. Every permission also goes into a third map keyed by
 * the module-and-resource-type id that ResourceUtil.getResourceId builds, so listAll and getAllPm
 * see deny and normal permissions together. Nothing is removed, and adding the same permission
 * twice stores it twice.
 */
package com.mellavex.eacl.permission;

import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.util.StrFunc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 权限列表的收集器
 */
public class PmCollection implements Serializable {

    private static final long serialVersionUID = -8551023857136316588L;

    /**
     * 普通权限
     */
    private Map<String, List<Permission>> pms;

    /**
     * 拒绝权限
     */
    private Map<String, List<Permission>> denyPms;

    /**
     * 以检查各权限中的模块、资源类型来进行权限的分类，作为cache使用
     */
    private Map<String, List<Permission>> resTypesPms;

    public PmCollection() {
        pms = new HashMap<String, List<Permission>>();
        denyPms = new HashMap<String, List<Permission>>();
        resTypesPms = new HashMap<String, List<Permission>>();
    }

    public PmCollection(Collection<Permission> list) {
        this();
        this.addPermission(list);
    }

    /**
     * 添加一批权限
     * @param list 权限列表
     */
    public void addPermission(Collection<Permission> list) {
        // A null collection is ignored, but each element must be non-null because addPermission
        // reads its deny flag.
        if (list == null) return;
        Iterator<Permission> iter = list.iterator();
        while (iter.hasNext()) {
            addPermission(iter.next());
        }
    }

    /**
     * 添加一个权限
     * @param pm 权限
     */
    public void addPermission(Permission pm) {
        // The deny flag picks the map keyed by resource id; the type map receives the permission
        // either way.
        if (pm.isDeny()) {// 拒绝权限
            addPm(denyPms, pm, pm.getResourceid());
        } else {// 普通权限
            addPm(pms, pm, pm.getResourceid());
        }

        // 按模块与资源类型分权限放置
        addPm(resTypesPms, pm, ResourceUtil.getResourceId(pm.getModuleType(), pm.getResourceType(), ""));
    }

    /**
     * 直接将权限加到权限集合
     * @param pms 权限集合
     * @param pm 权限
     * @param key 主键
     */
    private void addPm(Map<String, List<Permission>> pms, Permission pm, String key) {
        // Works on the map passed in, which shadows the field of the same name; a key's list is
        // created on first use and permissions are appended in call order.
        List<Permission> list = pms.get(key);
        if (list == null) {
            list = new ArrayList<Permission>();
            pms.put(key, list);
        }
        list.add(pm);
    }

    /**
     * 获取权限集合
     * @param isDeny 是否获取拒绝权限
     * @return 权限集合
     */
    private Map<String, List<Permission>> getPmCollection(boolean isDeny) {
        if (!isDeny) {
            return pms;
        } else {
            return denyPms;
        }
    }

    /**
     * 获取所用权限
     * @param isDeny 是否获取拒绝权限
     * @return 权限列表
     */
    public List<Permission> getPm(boolean isDeny) {
        // Concatenates every resource's list into a new list that can be changed freely; the order
        // across resources follows HashMap iteration.
        Map<String, List<Permission>> pms = getPmCollection(isDeny);
        if (pms != null) {
            List<Permission> pm = new ArrayList<Permission>();
            for (List<Permission> pmlist : pms.values())
                pm.addAll(pmlist);
            return pm;
        }
        return null;
    }

    /**
     * 获取指定资源的权限
     * @param resourceid 资源id
     * @param isDeny 是否获取拒绝权限
     * @return 权限列表
     */
    public List<Permission> getPm(String resourceid, boolean isDeny) {
        Map<String, List<Permission>> pms = getPmCollection(isDeny);
        if (pms != null) {
            List<Permission> list = pms.get(resourceid);
            // Returns a copy of the stored list, or null when the resource has no permissions of
            // that kind.
            if (list != null) return new ArrayList<Permission>(list);
            return null;
        }

        return null;
    }

    /**
     * 获取模块，及资源类型相同的权限<br/>
     * 在对权限list进行比较的时候需要用到，获取该列表以加快运行速度
     * @param moduleId
     * @param resourceType
     * @return
     */
    public List<Permission> getAllPm(String moduleId, int resourceType) {
        // Builds the same key as addPermission and returns the stored list itself rather than a
        // copy, or null when no permission has that module and type.
        String types = ResourceUtil.getResourceId(moduleId, resourceType, "");
        return resTypesPms.get(types);
    }

    /**
     * 列出所有权限（包括普通权限和拒绝权限）
     * @return
     */
    public List<Permission> listAll() {
        // Reads the type map because it is the only one holding both kinds, so each add appears
        // exactly once.
        List<Permission> pm = new ArrayList<Permission>();
        for (List<Permission> pmlist : resTypesPms.values())
            pm.addAll(pmlist);
        return pm;
    }

    /**
     * 取出符合条件的权限列表,一般用来得到特定操作列表
     * @param resourceid
     * @param oper 操作id
     * @param isDeny
     * @return
     */
    public List<Permission> getPm(String resourceid, String oper, boolean isDeny) {

        List<Permission> operpms, pm;
        Map<String, List<Permission>> pms = getPmCollection(isDeny);
        if (pms != null) {
            // Returns null when the resource has no list or an empty one, but returns an empty
            // list when permissions exist and none has operation oper.
            pm = pms.get(resourceid);
            if (pm != null && !pm.isEmpty()) {
                operpms = new ArrayList<Permission>();
                for (int i = 0; i < pm.size(); i++)
                    if (StrFunc.compareStr(pm.get(i).getOperation(), oper))
                        operpms.add(pm.get(i));

                return operpms;
            }
        }

        return null;
    }
}
