/*
 * Serializable bean that records the client environment of one session, keyed by the session id.
 * It holds the parsed browser id and version parts, the operating system id, the window size, the
 * raw user-agent text, the language, the IP and the mobile-device details. It carries no logic:
 * every field is protected and has a plain getter and setter.
 */
package com.mellavex.eacl.agent.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 一次会话的UserAgent记录，以sessionId为主键
 */
public class UserAgentEntity implements Serializable {

	private static final long serialVersionUID = 5362018447319206113L;
	protected String sessionId;
	protected int userAgentId;
	/**
	 * The browser and the OS are stored as string ids, while OSystemEntity keeps its parent as an
	 * int. The three browser version fields hold the full, major and minor text separately, with
	 * nothing here keeping them in step.
	 */
	protected String browserId;
	protected String browserVersion;
	protected String browserMajorVersion;
	protected String browserMinorVersion;
	protected String osId;
	/**
	 * The getter and setter pass the same mutable java.util.Date reference in and out.
	 */
	protected Date date;
	/**
	 * Width and height stay 0 when never set, since they are primitive ints.
	 */
	protected int browseWidth;
	protected int browseHeight;
	// 原始userAgent字符串
	protected String userAgent;
	protected String desc;
	protected String lang;
	protected String ip;
	protected boolean isMobileDevice;
	protected String mobileId;
	// 移动设备记录的id
	protected String deviceId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getUserAgentId() {
		return userAgentId;
	}

	public void setUserAgentId(int userAgentId) {
		this.userAgentId = userAgentId;
	}

	public String getBrowserId() {
		return browserId;
	}

	public void setBrowserId(String browserId) {
		this.browserId = browserId;
	}

	public String getBrowserVersion() {
		return browserVersion;
	}

	public void setBrowserVersion(String browserVersion) {
		this.browserVersion = browserVersion;
	}

	public String getBrowserMajorVersion() {
		return browserMajorVersion;
	}

	public void setBrowserMajorVersion(String browserMajorVersion) {
		this.browserMajorVersion = browserMajorVersion;
	}

	public String getBrowserMinorVersion() {
		return browserMinorVersion;
	}

	public void setBrowserMinorVersion(String browserMinorVersion) {
		this.browserMinorVersion = browserMinorVersion;
	}

	public String getOsId() {
		return osId;
	}

	public void setOsId(String osId) {
		this.osId = osId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getBrowseWidth() {
		return browseWidth;
	}

	public void setBrowseWidth(int browseWidth) {
		this.browseWidth = browseWidth;
	}

	public int getBrowseHeight() {
		return browseHeight;
	}

	public void setBrowseHeight(int browseHeight) {
		this.browseHeight = browseHeight;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * As in OSystemEntity, the boolean getter is named getIsMobileDevice, so bean tools name the
	 * property isMobileDevice.
	 */
	public boolean getIsMobileDevice() {
		return isMobileDevice;
	}

	public void setIsMobileDevice(boolean isMobileDevice) {
		this.isMobileDevice = isMobileDevice;
	}

	public String getMobileId() {
		return mobileId;
	}

	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

}
