/*
 * Identifies the holder of permissions by the pair authid and authType, and carries a display
 * name, a comma-separated operation list, owner information and an extension map. Hosts come from
 * the factory methods, where a Login becomes a user-type host, or from the no-arg constructor plus
 * setters. Equality and hashing use only the key pair, so changing authname, opers or extension
 * values leaves a host's place in a hash collection intact, while changing authid or authType
 * after insertion does not. clone is shallow, so a clone shares extMap with its original.
 */
package com.mellavex.eacl.permission;

import com.mellavex.eacl.Login;
import com.mellavex.ecore.domain.IdEntity;
import com.mellavex.ecore.domain.IdEntityImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 权限的宿主,表示权限属主,是authid, authtype的组合
 */
public class PmHost extends IdEntityImpl implements IdEntity, Serializable, Cloneable {

    private static final long serialVersionUID = -8494900224952960018L;

    // 以下为primary key
    private String authid;
    private int authType;

    // 以下为非primary key

    private String authname;// 用户或角色名称

    /**
     * Always non-null; after clone the same map instance is shared by both hosts.
     */
    private Map<String, Serializable> extMap = new HashMap<String, Serializable>(); // 扩展信息.

    /**
     * 授权的操作列表,用逗号隔开
     */
    private String opers;

    /**
     * 资源所有者信息
     */
    private String authOwner;

    public PmHost() {
    }

    /**
     * 创建一个PmHost
     * @param authid
     * @param authType
     */
    private PmHost(String authid, int authType) {
        this.authid = authid;
        this.authType = authType;
    }

    /**
     * 创建一个权限执行对象
     * @param login
     * @return
     */
    public static PmHost createPmHost(Login login) {
        // The login's id becomes authid and the type is fixed to user.
        return new PmHost(login.getId(), AuthType.USER.getType());
    }

    public static PmHost createPmHost(String authid, int authType) {
        return new PmHost(authid, authType);
    }

    public String getAuthid() {
        return authid;
    }

    public void setAuthid(String authid) {
        this.authid = authid;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public String getAuthname() {
        return authname;
    }

    public void setAuthname(String authname) {
        this.authname = authname;
    }

    public String getOpers() {
        return opers;
    }

    public void setOpers(String opers) {
        this.opers = opers;
    }

    public static String getTypeDesc(int type) {
        return AuthType.getAuthType(type).getDesc();
    }

    public void put(String key, Serializable value) {
        extMap.put(key, value);
    }

    public Serializable get(String key) {
        // A missing key and a key stored with a null value both return null.
        if (!extMap.containsKey(key)) {
            return null;
        }
        Serializable value = extMap.get(key);

        return value;
    }

    /**
     * Returns the live map, so edits through it change this host.
     */
    public Map<String, Serializable> getExtMap() {
        return extMap;
    }

    public PmHost clone() {
        PmHost clone = null;
        try {
            clone = (PmHost) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    /**
     * hashCode、equals只由authid和authType决定
     */
    public int hashCode() {
        // authid and authType are joined as text, so ("a1", 2) and ("a", 12) both hash "a12";
        // equals compares the fields themselves.
        if (authid == null)
            return (authType + "").hashCode();
        else
            return (authid + authType).hashCode();
    }

    public String toString() {
        // Only authid, authType and authname are written; org.json drops a key whose put value is
        // null, so a null authid or authname is absent from the output.
        JSONObject obj = new JSONObject();
        obj.put("authid", authid);
        obj.put("authType", authType);
        obj.put("authname", authname);
        return obj.toString();
    }

    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof PmHost))
            return false;
        // Equality compares authid and authType directly.
        PmHost other = (PmHost) obj;
        // authid is compared null-safely, so two hosts with null authid and the same authType are
        // equal.
        return authType == other.authType
                && (authid == null ? other.authid == null : authid.equals(other.authid));
    }
}
