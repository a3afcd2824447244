// Stand-in for the platform's task-pool bean: one default pool of daemon threads.
package com.mellavex.ethreadpool.req;

import com.mellavex.ethreadpool.thread.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.stereotype.Component;

@Component
public class RequestTaskManagerFactory {
	private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "eacl-task");
		t.setDaemon(true);
		return t;
	});

	public ThreadPool getDefaultThreadPool() {
		return pool::execute;
	}
}
