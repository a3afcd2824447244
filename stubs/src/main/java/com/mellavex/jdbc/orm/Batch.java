// Stand-in for the platform's ORM batch.
package com.mellavex.jdbc.orm;

public interface Batch<T> {
	void addBatch(T bean);

	void exectue();

	void close();
}
