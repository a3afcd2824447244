/*
 * Immutable pair of a field name and a sort direction, kept exactly as given with no check on
 * either.
 */
package com.mellavex.eacl.org;

/**
 * 机构的排序条件：字段和排序方式(ASC或DESC)，保存在orgmgr-baseconfig.xml中。
 */
public class SortCondition {
	private final String field;

	private final String method;

	public SortCondition(String field, String method) {
		this.field = field;
		this.method = method;
	}

	public String getField() {
		return field;
	}

	public String getMethod() {
		return method;
	}
}
