// Stand-in for the platform's ORM index definition.
package com.mellavex.jdbc.orm;

import java.io.Serializable;

public class Index implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String indexName, indexFields;
	private final boolean unique;

	public Index(String indexName, String indexFields, boolean unique) {
		this.indexName = indexName;
		this.indexFields = indexFields;
		this.unique = unique;
	}

	public String getIndexName() {
		return indexName;
	}

	/** Comma-separated list of the indexed properties or fields. */
	public String getIndexFields() {
		return indexFields;
	}

	public boolean isUnique() {
		return unique;
	}
}
