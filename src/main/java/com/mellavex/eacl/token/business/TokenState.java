/*
 * The enum lists each outcome a token check can return, and each constant carries a numeric code,
 * an i18n key and a built-in fallback message. TokenServiceImpl returns these constants from
 * checkTokenValid.
 */
package com.mellavex.eacl.token.business;

import com.mellavex.util.i18n.I18N;

public enum TokenState {
    STATE_SUC(1, "com.mellavex.eacl.token.business.tokenstate.success","token有效"),
    STATE_NOEXIST(2, "com.mellavex.eacl.token.business.tokenstate.tokennotexistnouser", "token不存在，无法正常使用该token"),
    STATE_NOCOUNT(3, "com.mellavex.eacl.token.business.tokenstate.remaintimesrunout", "token访问次数为0，无法继续访问"),
    STATE_NOTIMELONG(4, "com.mellavex.eacl.token.business.tokenstate.longtimeexpire", "token访问时长已经用完，无法继续访问")
    ;
    TokenState(int state, String key, String message) {
        this.state = state;
        this.key = key;
        this.message = message;
    }

    private int state;
    private String key;
    private String message;

    public int getState() {
        return state;
    }

    /**
     * The setters change the single enum constant, so every caller in the JVM sees the new value.
     */
    public void setState(int state) {
        this.state = state;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * When true, the key is looked up in the default locale. When false, the two-argument lookup
     * is used. Both lookups fall back to message.
     */
    public String getMessage(boolean isDefaultLocale) {
        return isDefaultLocale ? I18N.getString(this.key, this.message, I18N.getDefaultLocale(), null):
                I18N.getString(this.key, this.message);
    }
}
