/*
 * Plain bean for one operating system row: it inherits the id and name, and adds a numeric parent
 * group id, the manufacturer, the device type and a mobile-device flag.
 */
package com.mellavex.eacl.agent.entity;

import com.mellavex.ecore.domain.IdEntityImpl;

/**
 * 操作系统信息表的一行，id和name为操作系统枚举的编号和名称，parent为所属分组的编号
 */
public class OSystemEntity extends IdEntityImpl {

	private static final long serialVersionUID = 7021936615823440925L;
	private int parent;
	private String manufacturer;
	private String deviceType;
	private boolean isMobileDevice;

	public int getParent() {
		return parent;
	}

	public void setParent(int parent) {
		this.parent = parent;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * The getter keeps the is prefix in its name, so bean-property tools see a property called
	 * isMobileDevice rather than mobileDevice.
	 */
	public boolean getIsMobileDevice() {
		return isMobileDevice;
	}

	public void setIsMobileDevice(boolean isMobileDevice) {
		this.isMobileDevice = isMobileDevice;
	}

}
