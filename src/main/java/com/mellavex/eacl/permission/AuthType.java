/*
 * Lists the kinds of authorization subject, each with an int code plus an i18n key and fallback
 * text for its description. getAuthType maps a code back to its constant and throws
 * IllegalArgumentException carrying the code for any unknown value. SUBORG shares ORG's key and
 * fallback, so both describe themselves alike.
 */
package com.mellavex.eacl.permission;

import com.mellavex.util.i18n.I18N;

/**
 * @description 该类用来表示授权主体的类型
 */
public enum AuthType {
    /** 用户 */
    USER(0, "ES.COMMON.USER", "用户"),
    /** 角色 */
    ROLE(1, "ES.COMMON.ROLE", "角色"),
    /** 机构 */
    ORG(2, "ES.COMMON.ORG", "机构"),
    SUBORG(3, "ES.COMMON.ORG", "机构");

    private int type;
    private String descKey;
    private String desc;

    private AuthType(int type, String descKey, String desc) {
        this.type = type;
        this.desc = desc;
        this.descKey = descKey;
    }

    public int getType() {
        return type;
    }

    public boolean isType(int type) {
        return this.type == type;
    }

    public String getDesc() {
        return I18N.getString(descKey, desc);
    }

    public static AuthType getAuthType(int type) {
        for (AuthType v : AuthType.values()) {
            if (v.getType() == type) {
                return v;
            }
        }
        throw new IllegalArgumentException(String.valueOf(type));
    }

}
