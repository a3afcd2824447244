// Stand-in for the platform's operation set of one resource type.
package com.mellavex.eres;

import java.util.List;

public class ResourceOperSets {
	private final String type;
	private final List<ResourceOper> opers;

	public ResourceOperSets(String type, List<ResourceOper> opers) {
		this.type = type;
		this.opers = opers;
	}

	/** The id prefix module$type$. */
	public String getType() {
		return type;
	}

	public List<ResourceOper> getOpers() {
		return opers;
	}
}
