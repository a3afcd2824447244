// Stand-in for the platform's base entity with id and creation/modification dates.
package com.mellavex.ecore.domain;

import java.io.Serializable;
import java.util.Date;

public class RootEntity implements IdEntity, Serializable {
	private static final long serialVersionUID = 1L;
	protected String id;
	private Date createDate;
	private Date modifyDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}
}
