/*
 * Holds a user-agent record together with its parsed browser and OS entities, and answers
 * capability checks from them. setUserAgentEntity fills this object's inherited fields from
 * another record, while isSupportSvg and isIE read browserInfo, so both return false until it is
 * set.
 */
package com.mellavex.eacl.agent;

import com.mellavex.eacl.agent.entity.BrowserEntity;
import com.mellavex.eacl.agent.entity.OSystemEntity;
import com.mellavex.eacl.agent.entity.UserAgentEntity;

public class UserAgentInfo extends UserAgentEntity{
	
	//浏览器信息内容
	private BrowserEntity browserInfo;
	//操作系统信息内容
	private OSystemEntity osInfo;
	
	/**
	 * 浏览器信息内容
	 * @return
	 */
	public BrowserEntity getBrowserInfo() {
		return browserInfo;
	}

	public void setBrowserInfo(BrowserEntity browserInfo) {
		this.browserInfo = browserInfo;
	}

	public OSystemEntity getOsInfo() {
		return osInfo;
	}

	public void setOsInfo(OSystemEntity osInfo) {
		this.osInfo = osInfo;
	}
	

	/**
	 * 赋值
	 * @param entity
	 */
	public void setUserAgentEntity(UserAgentEntity entity){
		
		// Reads each field from entity one by one, so entity must not be null; later reassignments
		// on entity do not reach this object.
		sessionId = entity.getSessionId();
		userAgentId = entity.getUserAgentId();
		browserId = entity.getBrowserId();
		browserVersion = entity.getBrowserVersion();
		browserMajorVersion = entity.getBrowserMajorVersion();
		browserMinorVersion = entity.getBrowserMinorVersion();
		osId = entity.getOsId();
		date = entity.getDate();
		browseWidth = entity.getBrowseWidth();
		browseHeight = entity.getBrowseHeight();
		userAgent = entity.getUserAgent();
		desc = entity.getDesc();
		lang = entity.getLang();
		ip = entity.getIp();
		isMobileDevice = entity.getIsMobileDevice();
		mobileId = entity.getMobileId();
		deviceId = entity.getDeviceId();
	}
	

	/**
	 * 判断是否支持svg
	 * @return
	 */
	public boolean isSupportSvg(){
		// Without browser data the check reports SVG unsupported.
		if(this.browserInfo == null)
			return false;
		// Numeric comparison of the major version; an unknown IE version is treated as unsupported.
		if(!isIE())
			return true;
		String major = this.getBrowserMajorVersion();
		if(major == null)
			return false;
		try {
			// Example: a major version of " 8 " trims to 8, which is below 9, so false; "9" gives
			// true; "9b" throws and gives false.
			return Integer.parseInt(major.trim()) >= 9;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * 浏览器是否是IE
	 * @return
	 */
	public boolean isIE(){
		if(this.browserInfo == null)
			return false;
		return this.browserInfo.isIE();
	}
}
