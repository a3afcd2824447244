// Stand-in for the platform's entity-with-id contract.
package com.mellavex.ecore.domain;

public interface IdEntity {
	String getId();

	void setId(String id);
}
