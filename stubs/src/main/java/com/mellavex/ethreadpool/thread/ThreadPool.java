// Stand-in for the platform's thread pool.
package com.mellavex.ethreadpool.thread;

public interface ThreadPool {
	/** Runs r asynchronously. */
	void execute(Runnable r);
}
