/*
 * The class is the stored record of one issued token. Its id is the token string that
 * checkTokenValid looks up and invalidToken removes. Both constructors set id and refreshToken to
 * separate random ids. modifyDate marks the start of the lifetime window, and refreshToken resets
 * it.
 */
package com.mellavex.eacl.token.entity;

import com.mellavex.ecore.domain.RootEntity;
import com.mellavex.util.UNID;

public class TokenEntity extends RootEntity {
    private static final long serialVersionUID = -4331576530461224729L;
    private String refreshToken;
    /**
     * Type 2 comes from getTokenBySecretKey. Type 1 comes from getTokenByUser and getTokenByLogin.
     */
    private int type;// 2表示以appid/appsecret方式生成，1以用户名/密码或登录方式生成
    private String userid;
    /**
     * The value is in minutes. A negative value means no time limit. For example, 30 allows use up
     * to 30×60×1000 ms after modifyDate.
     */
    private long longTime;
    private long maxTimes;
    /**
     * Each counted access lowers the value by one. 0 means the count is used up. A negative value
     * is never lowered and means unlimited.
     */
    private long remainTimes;
    private String appid;
    private boolean needSession;
    /**
     * Only getTokenByLogin sets this field, from the current login.
     */
    private String sessionId;

    public TokenEntity() {
    }

    /**
     * The callers pass the same value for maxTimes and remainTimes, so a new token starts with its
     * full count.
     */
    public TokenEntity(int type, String userid, long longTime, long maxTimes, long remainTimes, String appid,
                       boolean needSession) {
        this.id = UNID.randomID();
        this.refreshToken = UNID.randomID();
        this.type = type;
        this.userid = userid;
        this.longTime = longTime;
        this.maxTimes = maxTimes;
        this.remainTimes = remainTimes;
        this.appid = appid;
        this.needSession = needSession;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public long getLongTime() {
        return longTime;
    }

    public void setLongTime(long longTime) {
        this.longTime = longTime;
    }

    public long getMaxTimes() {
        return maxTimes;
    }

    public void setMaxTimes(long maxTimes) {
        this.maxTimes = maxTimes;
    }

    public long getRemainTimes() {
        return remainTimes;
    }

    public void setRemainTimes(long remainTimes) {
        this.remainTimes = remainTimes;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public boolean isNeedSession() {
        return needSession;
    }

    public void setNeedSession(boolean needSession) {
        this.needSession = needSession;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
