/*
 * The class is the stored record of a third-party application. Its inherited id holds the appid.
 * TokenServiceImpl checks a caller's secret against appSecret and copies longTime and maxTimes
 * into each token it issues. SecretKeyServiceImpl keeps freeLoginUrls as a comma-joined list.
 */
package com.mellavex.eacl.token.entity;

import com.mellavex.ecore.domain.RootEntity;

public class SecretKeyEntity extends RootEntity {
    private static final long serialVersionUID = 7767115376146849753L;
    // id是appid
    private String appName;
    /**
     * The value is held in StrFunc.encryptPassword form, because getTokenBySecretKey encrypts the
     * supplied secret and compares the two strings.
     */
    private String appSecret;
    /**
     * The value is in minutes. A negative value turns off the time limit in checkTokenValid.
     */
    private long longTime;// Token有效时长
    private long maxTimes;// Token最大访问次数
    /**
     * The value is a comma-joined string of ids. It stays null until addFreeLoginUrls first stores
     * one.
     */
    private String freeLoginUrls;// 记录增加免密请求地址

    public SecretKeyEntity() {
    }

    public SecretKeyEntity(String id, String appName, String appSecret, long longTime, long maxTimes) {
        this.id = id;
        this.appName = appName;
        this.appSecret = appSecret;
        this.longTime = longTime;
        this.maxTimes = maxTimes;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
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

    public String getFreeLoginUrls() {
        return freeLoginUrls;
    }

    public void setFreeLoginUrls(String freeLoginUrls) {
        this.freeLoginUrls = freeLoginUrls;
    }

}
