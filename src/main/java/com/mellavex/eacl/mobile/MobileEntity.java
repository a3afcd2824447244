/*
 * Entity describing one mobile device by its device number, brand and operating system.
 */
package com.mellavex.eacl.mobile;

import com.mellavex.ecore.domain.IdEntityImpl;
import com.mellavex.util.UNID;

/**
 * 移动设备信息，id在创建时生成，保存前即可使用
 */
public class MobileEntity extends IdEntityImpl {

	private static final long serialVersionUID = -6410883907152337145L;
	// 设备编号
	private String mobileId;
	private String brand;
	private String os;

	/**
	 * Every instance starts with a fresh UNID.randomID(), however it is created.
	 */
	public MobileEntity() {
		this.id = UNID.randomID();
	}

	public String getMobileId() {
		return mobileId;
	}

	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

}
