// Stand-in for the platform's operation areas: the resource itself, its descendants, or both.
package com.mellavex.eres;

public enum OperAreaType {
	AREA_SELF(0), AREA_CHILDREN(1), AREA_ALL(2);

	private final int type;

	OperAreaType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
