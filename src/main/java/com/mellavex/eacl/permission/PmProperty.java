/*
 * Lists the permission properties that may be named in update conditions and update values, each
 * paired with its field name. A static map from name to constant is filled once when the enum is
 * initialised. getPmProperty uses it to turn a name back into its constant.
 */
package com.mellavex.eacl.permission;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限的参数设置设置的属性，需要与数据库字段对应
 */
public enum PmProperty {
    /**
     * id属性
     */
    PROP_ID("id"),
    /**
     * 授权者类型
     */
    PROP_AUTHTYPE("authType"),
    /**
     * 授权者id
     */
    PROP_AUTHID("authid"),
    /**
     * 资源id
     */
    PROP_RESOURCEID("resourceid"),
    /**
     * 操作id
     */
    PROP_OPERATION("operation"),
    /**
     * 操作域
     */
    PROP_OPERAREA("operarea"),
    /**
     * 子权限类型
     */
    PROP_CHILDTYPE("childType"),
    /**
     * 是否为拒绝权限
     */
    PROP_ISDENY("isdeny"),
    /**
     * 资源所有者id
     */
    PROP_OWNERUSERID("ownerUserid"),
    /**
     * 条件量
     */
    PROP_PMCONDITION("pmCondition"),
    /**
     * 权限计算量
     */
    PROP_PMPROPERTY("pmProperty"),
    /**
     * 资源类型
     */
    PROP_RESOURCETYPE("resourceType"),
    /**
     * 是否匹配
     */
    PROP_ISMATCH("match"),
    /**
     * 模块id
     */
    PROP_MODULETYPE("moduleType");

    private String prop;

    private static Map<String, PmProperty> propMap;
    static {
        propMap = new HashMap<String, PmProperty>();
        PmProperty[] values = PmProperty.values();
        for (int i = 0; i < values.length; i++)
            propMap.put(values[i].getProp(), values[i]);
    }

    /**
     * Lookup is exact and case-sensitive; an unknown name gives null, which PmUpdateCondition and
     * PmUpdateProperty treat as a refused field.
     */
    public static PmProperty getPmProperty(String prop) {
        return propMap.get(prop);
    }

    private PmProperty(String prop) {
        this.prop = prop;
    }

    /**
     * 属性名称
     * @return
     */
    public String getProp() {
        return this.prop;
    }
}
