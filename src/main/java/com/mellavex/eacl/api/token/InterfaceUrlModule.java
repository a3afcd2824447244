/*
 * Plain mutable holder for a module's id, name and name key, set together by the constructor and
 * changed one at a time through the setters; no value is checked, so any of them may be null.
 */
package com.mellavex.eacl.api.token;

public class InterfaceUrlModule {
	private String moudleid;
	private String moudleName;
	private String moudleNameKey;
	
	public InterfaceUrlModule(String moudleid, String moudleName, String moudleNameKey) {
		super();
		this.moudleid = moudleid;
		this.moudleName = moudleName;
		this.moudleNameKey = moudleNameKey;
	}
	public String getMoudleid() {
		return moudleid;
	}
	public void setMoudleid(String moudleid) {
		this.moudleid = moudleid;
	}
	public String getMoudleName() {
		return moudleName;
	}
	public void setMoudleName(String moudleName) {
		this.moudleName = moudleName;
	}
	public String getMoudleNameKey() {
		return moudleNameKey;
	}
	public void setMoudleNameKey(String moudleNameKey) {
		this.moudleNameKey = moudleNameKey;
	}
	
}
