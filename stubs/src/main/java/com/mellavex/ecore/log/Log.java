// Stand-in for the platform's operation-log entry builder.
package com.mellavex.ecore.log;

/** One operation-log entry, filled fluently and recorded by add(). */
public interface Log {
	Log info();

	Log error();

	Log start();

	Log start(long millis);

	Log end();

	Log end(long millis);

	Log op(Operation op);

	Log desc(String desc);

	Log detail(String detail);

	Log rid(String resourceId);

	Log rname(String resourceName);

	Log exception(Throwable e);

	void add();
}
