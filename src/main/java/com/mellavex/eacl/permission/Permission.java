/*
 * Represents one access-control entry that ties a subject (authid with authType) and an owner to
 * an operation on a resource, with a scope (operarea), a deny flag and a condition. Instances come
 * from the constructors, either from explicit values or read from a JSON object. Equality and
 * hashing use only the identity and rule fields, leaving out id, match, moduleType and pmProperty.
 * The resource helpers look the resource up through ResourceUtil to build its slash-joined
 * ancestor path or its caption, and return an empty string when the resource is gone or the lookup
 * fails.
 */
package com.mellavex.eacl.permission;

import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.UNID;
import com.mellavex.util.i18n.I18N;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * 资源的权限控制信息
 */
public class Permission extends BasePmEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = 5656401240188842315L;

    /**
     * 权限比较时是否相匹配
     */
    protected boolean match;

    /**
     * 权限表达式,这个表达式是userexp的形式,主要表达对权限所关联的主体的计算逻辑,该字段主要在权限审批时进行计算
     */
    protected String pmProperty;

    /**
     * A new random id leaves equals and hashCode unchanged, since neither reads id.
     */
    public void markNewId() {
        this.id = UNID.randomID();
    }

    public Permission() {
    }

    public Permission(String resourceid, String operation, String authid, int authType, String ownerid) {
        // Delegates with a freshly generated random id.
        this(UNID.randomID(), resourceid, operation, authid, authType, ownerid);
    }

    public Permission(String id, String resourceid, String operation, String authid, int authType, String ownerid) {
        super();
        this.id = id;
        this.resourceid = resourceid;
        this.operation = operation;
        this.authid = authid;
        this.authType = authType;
        this.ownerUserid = ownerid;
    }

    public Permission(JSONObject json) {
        // org.json opt getters never throw on missing keys: absent strings become "", booleans
        // false and ints 0, so a sparse JSON yields empty strings rather than nulls and operarea
        // 0.
        id = json.optString("id");
        operation = json.optString("operation");
        moduleType = json.optString("moduleType");
        setPmProperty(json.optString("pmProperty"));
        deny = json.optBoolean("deny");
        operarea = json.optInt("operarea");
        authType = json.optInt("authType");
        resourceid = json.optString("resourceid");
        pmCondition = json.optString("pmCondition");
        resourceType = json.optInt("resourceType");
        authid = json.optString("authid");
        ownerUserid = json.optString("ownerUserid");
        // match is read as a string and parsed with a false fallback, so both "true" and a JSON
        // boolean true end up as true.
        match = StrFunc.parseBoolean(json.optString("match"), false);
    }

    public Permission(String id) {
        this.id = id;
    }

    public boolean isMatch() {
        return match;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    /**
     * @return 操作域
     */
    public int getOperarea() {
        return operarea;
    }

    /**
     * Maps 0, 1 and 2 to localized scope labels; any other value falls back to the label for 0, so
     * getOperareanName(5) returns the current-resource label.
     */
    public static final String getOperareanName(int operarea) {
        switch (operarea) {
            case 0:
                return I18N.getString("com.mellavex.eacl.permission.permission.localres", "当前资源");
            case 1:
                return I18N.getString("com.mellavex.eacl.permission.permission.lowerres", "下级资源");
            case 2:
                return I18N.getString("com.mellavex.eacl.permission.permission.bothres", "当前资源和下级资源");
            default:
                return I18N.getString("com.mellavex.eacl.permission.permission.localres", "当前资源");
        }
    }

    public int hashCode() {
        int h = 0;
        h = ArrayFunc.hash(authid, h);
        h = ArrayFunc.hash(resourceid, h);
        h = ArrayFunc.hash(operation, h);
        h = ArrayFunc.hash(pmCondition, h);
        h = ArrayFunc.hash(ownerUserid, h);
        // The three ints are packed with a +1 offset; for authType 0, resourceType 0 and operarea
        // 2 this adds 1*961 + 1*31 + 2 = 994 after shifting h by 31.
        h = 31 * h + ((authType + 1) * 31 * 31 + (resourceType + 1) * 31 + operarea);
        // 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
        h = 31 * h + (deny ? 1231 : 1237);

        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (!(obj instanceof Permission))
            return false;

        // Equality compares the same fields that hashCode mixes.
        Permission p = (Permission) obj;
        return StrFunc.compareStr(authid, p.authid) && StrFunc.compareStr(resourceid, p.resourceid)
                && StrFunc.compareStr(operation, p.operation) && StrFunc.compareStr(pmCondition, p.pmCondition)
                && StrFunc.compareStr(ownerUserid, p.ownerUserid) && authType == p.authType
                && resourceType == p.resourceType && operarea == p.operarea && deny == p.deny;
    }

    /**
     * 根据资源的id，连接资源上的所有节点的id，分隔符为/字符。
     *
     * @return
     */
    public String getParentids() {
        try {
            ResourceId resource = ResourceUtil.getResource(getResourceid());
            if (resource == null) { // 资源已经被删除.
                return "";
            }

            List<String> parentIds = new ArrayList<>();
            // 自己节点.
            if (StrFunc.compareStr("SELF", resource.getName())) {
                parentIds.add(getResourceid());
            } else {
                parentIds = getParentResourceIds(resource);
                parentIds.add(getResourceid());
            }
            return ArrayFunc.list2Str(parentIds, "/");
        } catch (Exception ex) {
            // Every failure is logged and reported as "", the same result as a deleted resource.
            LoggerFactory.getLogger(Permission.class)
                    .error(I18N.getString("com.mellavex.eacl.permission.permission.canotfindupids", "查找资源:{0}的上级资源id出错",
                            new Object[]{getResourceid()}), ex);
            return "";
        }
    }

    /**
     * 根据资源的id获取资源的标题。
     *
     * @param isDefaultLocale 为true时使用默认语言环境,否则使用当前语言环境
     * @return
     */
    public String getRescaption(boolean isDefaultLocale) {
        try {
            ResourceId resource = ResourceUtil.getResource(getResourceid());
            if (resource == null) { // 资源已经被删除.
                return "";
            }
            // With isDefaultLocale true the caption comes from the default locale, otherwise from
            // the current one; a null caption becomes "".
            String resCaption = isDefaultLocale ? resource.getCaption(I18N.getDefaultLocale()) : resource.getCaption();

            return StrFunc.null2blank(resCaption);
        } catch (Exception ex) {
            LoggerFactory.getLogger(Permission.class)
                    .error(I18N.getString("com.mellavex.eacl.permission.permission.canotfindres", "查找资源:{0}出错",
                            new Object[]{getResourceid()}), ex);
            return "";
        }
    }

    /**
     * 找到resource对应的所有父节点,并返回上级节点在前,下级节点在后的List
     *
     * @param resource
     * @return
     */
    private List<String> getParentResourceIds(ResourceId resource) {
        List<String> pids = new ArrayList<>();
        if (resource != null) {
            // Each parent is inserted at index 0, so the root ends up first; the starting resource
            // itself is never added.
            while ((resource = resource.getParentNode()) != null)
                pids.add(0, resource.getId());
        }
        return pids;
    }

    public Permission clone() {
        Permission clone = null;
        try {
            // Because the class implements Cloneable, super.clone makes a shallow field copy; the
            // catch only prints and would leave null.
            clone = (Permission) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    public String getPmProperty() {
        return pmProperty;
    }

    public void setPmProperty(String pmProperty) {
        this.pmProperty = pmProperty;
    }
}
