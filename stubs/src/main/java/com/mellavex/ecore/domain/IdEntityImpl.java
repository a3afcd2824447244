// Stand-in for the platform's base entity with id and name.
package com.mellavex.ecore.domain;

import java.io.Serializable;

public class IdEntityImpl implements IdEntity, Serializable {
	private static final long serialVersionUID = 1L;
	protected String id;
	protected String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
