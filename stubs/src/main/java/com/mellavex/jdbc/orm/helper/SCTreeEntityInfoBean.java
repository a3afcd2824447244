// Stand-in for the platform's (slowly-changing) tree entity bean.
package com.mellavex.jdbc.orm.helper;

import com.mellavex.jdbc.orm.EntityInfoBean;

public class SCTreeEntityInfoBean<T> extends EntityInfoBean<T> implements SCTreeEntityInfo<T> {
	private static final long serialVersionUID = 1L;
	private String rootUpid = "--", idPropertyName, upIdPropertyName, btypePropertyName, upidsPropertyName, fromDatePropertyName,
			toDatePropertyName;

	public String getRootUpid() {
		return rootUpid;
	}

	public void setRootUpid(String rootUpid) {
		this.rootUpid = rootUpid;
	}

	public String getIdPropertyName() {
		return idPropertyName;
	}

	public void setIdPropertyName(String idPropertyName) {
		this.idPropertyName = idPropertyName;
	}

	public String getUpIdPropertyName() {
		return upIdPropertyName;
	}

	public void setUpIdPropertyName(String upIdPropertyName) {
		this.upIdPropertyName = upIdPropertyName;
	}

	public String getBtypePropertyName() {
		return btypePropertyName;
	}

	public void setBtypePropertyName(String btypePropertyName) {
		this.btypePropertyName = btypePropertyName;
	}

	public String getUpidsPropertyName() {
		return upidsPropertyName;
	}

	public void setUpidsPropertyName(String upidsPropertyName) {
		this.upidsPropertyName = upidsPropertyName;
	}

	public String getFromDatePropertyName() {
		return fromDatePropertyName;
	}

	public void setFromDatePropertyName(String fromDatePropertyName) {
		this.fromDatePropertyName = fromDatePropertyName;
	}

	public String getToDatePropertyName() {
		return toDatePropertyName;
	}

	public void setToDatePropertyName(String toDatePropertyName) {
		this.toDatePropertyName = toDatePropertyName;
	}
}
