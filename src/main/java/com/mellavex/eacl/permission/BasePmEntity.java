/*
 * Holds one permission grant as plain fields: the subject (authid with an int authType code), the
 * resource with its type and module, the operation, the operation area, a deny flag, the owner
 * user id and an optional condition text. Only getPmConditionExp does more than get or set: it
 * parses the condition text into a cached Expression.
 */
package com.mellavex.eacl.permission;

import com.mellavex.ecore.domain.IdEntityImpl;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class BasePmEntity extends IdEntityImpl {

    private static final long serialVersionUID = -470646571256331289L;

    //授权标识	授权对象标识：用户标识或角色标识或机构标识
    protected String authid;

    //授权类型	用户、角色、机构
    protected int authType;

    //资源标识	资源标识，例如模型id、文件id等等
    protected String resourceid;

    //资源类型
    protected int resourceType;

    //所属模块	资源所属模块
    protected String moduleType;

     //操作标识	例如访问、管理、运维、保存、修改、删除等等
    protected String operation;

    //操作区域	用来表示资源作用区域是（自身、所有下级、自身及所有下级）
    protected int operarea;

    //是否禁用
    protected boolean deny;

    /**
     * 权限所属人userid
     */
    protected String ownerUserid;

    /**
     * 授权条件
     */
    protected String pmCondition;

    /**
     * Cache of the parsed condition, filled lazily by getPmConditionExp and kept out of JSON.
     */
    @JsonIgnore
    protected Expression pmConditionExp;

    public String getAuthid() {
        return authid;
    }

    public void setAuthid(String authid) {
        this.authid = authid;
    }

    public int getAuthType() {
        return authType;
    }

    /**
     * AuthType.getAuthType can turn this code into the enum and throws for codes it does not
     * define.
     */
    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public String getResourceid() {
        return resourceid;
    }

    public void setResourceid(String resourceid) {
        this.resourceid = resourceid;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public int getOperarea() {
        return operarea;
    }

    /**
     * Compared against OperAreaType type codes, for example AREA_CHILDREN or AREA_ALL.
     */
    public void setOperarea(int operarea) {
        this.operarea = operarea;
    }

    public boolean isDeny() {
        return deny;
    }

    public void setDeny(boolean deny) {
        this.deny = deny;
    }

    public String getOwnerUserid() {
        return ownerUserid;
    }

    public void setOwnerUserid(String ownerUserid) {
        this.ownerUserid = ownerUserid;
    }

    public String getPmCondition() {
        return pmCondition;
    }

    /**
     * The cached pmConditionExp is not reset here. Once a condition has been parsed, a new
     * non-empty text still yields the earlier expression, while an empty text makes the getter
     * return null.
     */
    public void setPmCondition(String pmCondition) {
        this.pmCondition = pmCondition;
    }

    @JsonIgnore
    public Expression getPmConditionExp() {
        if (StrFunc.isNull(pmCondition)) {
            return null;
        }
        if (pmConditionExp == null) {
            pmConditionExp = new Expression(pmCondition);
        }
        return pmConditionExp;
    }

}
