// Stand-in for the platform's list of search conditions (the supertype of the module's OrgConditionParams).
package com.mellavex.ecore.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Conditions ANDed together by ParamUtils. */
public class ConditionParams implements Serializable {
	private static final long serialVersionUID = 1L;
	private final List<Condition> conditions = new ArrayList<>();

	public void addCondition(Condition c) {
		conditions.add(c);
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public String toString() {
		return conditions.toString();
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
