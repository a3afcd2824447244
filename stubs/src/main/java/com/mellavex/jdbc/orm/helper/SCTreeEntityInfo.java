// Stand-in for the platform's slowly-changing tree entity definition.
package com.mellavex.jdbc.orm.helper;

/** A tree whose rows are versions valid from fromdate to todate. */
public interface SCTreeEntityInfo<T> extends TreeEntityInfo<T> {
	String getFromDatePropertyName();

	String getToDatePropertyName();
}
