/*
 * Serializable value for one virtual organisation: its code id, caption, number of matching
 * children and parent org id, filled from a grouped query row.
 */
package com.mellavex.eacl.org;

import java.io.Serializable;

public class VirtualOrg implements Serializable {

	private static final long serialVersionUID = 1578724746111625463L;
	private String id;
	private String caption;
	private int childNum;
	private String parent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public int getChildNum() {
		return childNum;
	}

	public void setChildNum(int childNum) {
		this.childNum = childNum;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	/**
	 * This is the only constructor, so there is no no-argument form.
	 */
	public VirtualOrg(String id, String caption, int childNum, String parent) {
		this.id = id;
		this.caption = caption;
		this.childNum = childNum;
		this.parent = parent;
	}

}
