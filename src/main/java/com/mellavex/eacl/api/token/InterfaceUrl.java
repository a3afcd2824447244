package com.mellavex.eacl.api.token;

/**
 * One interface url a module registers for token access; apps list the ids of those they may
 * call without login.
 */
public class InterfaceUrl {
	private String id;
	private String url;
	private String name;
	private String nameKey;

	public InterfaceUrl(String id, String url, String name, String nameKey) {
		this.id = id;
		this.url = url;
		this.name = name;
		this.nameKey = nameKey;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNameKey() {
		return nameKey;
	}
	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}
}
