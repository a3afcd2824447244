/*
 * Holds one row of browser information as a plain bean on top of the id and name inherited from
 * IdEntityImpl, and decides whether that browser belongs to the Internet Explorer family.
 */
package com.mellavex.eacl.agent.entity;

import com.mellavex.ecore.domain.IdEntityImpl;

/**
 * 浏览器信息表的一行，id和name为浏览器枚举的编号和名称；根浏览器的parent为"--"
 */
public class BrowserEntity extends IdEntityImpl {

	private static final long serialVersionUID = -1848374921648019377L;
	private String browserType;
	private String manufacturer;
	private String renderingEngine;
	private String parent;
	private String parentName;

	public String getBrowserType() {
		return browserType;
	}

	public void setBrowserType(String browserType) {
		this.browserType = browserType;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getRenderingEngine() {
		return renderingEngine;
	}

	public void setRenderingEngine(String renderingEngine) {
		this.renderingEngine = renderingEngine;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	/**
	 * IE系列浏览器：名称或上级名称为Internet Explorer，或使用Trident内核
	 */
	public boolean isIE() {
		// True when the browser's own name or its parent's name starts with Internet Explorer,
		// ignoring case, or when the rendering engine is Trident. For example, a row whose engine
		// is "trident" counts whatever its names are, and null names or a null engine simply fail
		// their part of the test.
		return isIEName(name) || isIEName(parentName) || "TRIDENT".equalsIgnoreCase(renderingEngine);
	}

	private static boolean isIEName(String n) {
		return n != null && n.toUpperCase().startsWith("INTERNET EXPLORER");
	}

}
