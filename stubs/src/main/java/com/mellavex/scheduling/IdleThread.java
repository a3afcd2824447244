// Stand-in for the platform's background scheduler (one per JVM).
package com.mellavex.scheduling;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronExpression;

public class IdleThread {
	private static final Logger LOG = LoggerFactory.getLogger(IdleThread.class);
	private static final IdleThread DEFAULT = new IdleThread();
	private final ScheduledExecutorService exec = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "IdleThread");
		t.setDaemon(true);
		return t;
	});
	/** The pending run of each scheduled task, by identity; scheduling a task again replaces it. */
	private final Map<Runnable, Future<?>> tasks = new IdentityHashMap<>();

	public static IdleThread getDefault() {
		return DEFAULT;
	}

	/** Runs task every periodMillis, the first time after one period. */
	public void schedule(Runnable task, long periodMillis) {
		put(task, exec.scheduleWithFixedDelay(() -> runSafe(task), periodMillis, periodMillis, TimeUnit.MILLISECONDS));
	}

	/** Runs task at the times of a cron expression (seconds minutes hours day month weekday). */
	public void schedule(Runnable task, String cronExpr) {
		scheduleNext(task, CronExpression.parse(cronExpr), null, null);
	}

	public void scheduleAtFixedRate(Runnable task, long initialDelayMs, long periodMs) {
		put(task, exec.scheduleAtFixedRate(() -> runSafe(task), initialDelayMs, periodMs, TimeUnit.MILLISECONDS));
	}

	public void cancel(Runnable task) {
		synchronized (tasks) {
			Future<?> f = tasks.remove(task);
			if (f != null)
				f.cancel(false);
		}
	}

	private void put(Runnable task, Future<?> f) {
		synchronized (tasks) {
			Future<?> old = tasks.put(task, f);
			if (old != null)
				old.cancel(false);
		}
	}

	/**
	 * prev holds the run that just ended (due at last); the next run is scheduled only while the task
	 * is still registered with it, and strictly after last so an early wake-up cannot repeat a time.
	 */
	private void scheduleNext(Runnable task, CronExpression cron, Future<?>[] prev, LocalDateTime last) {
		synchronized (tasks) {
			if (prev != null && tasks.get(task) != prev[0])
				return;
			LocalDateTime now = LocalDateTime.now(), next = cron.next(last != null && last.isAfter(now) ? last : now);
			if (next == null) {
				tasks.remove(task);
				return;
			}
			Future<?>[] self = new Future<?>[1];
			self[0] = exec.schedule(() -> {
				runSafe(task);
				scheduleNext(task, cron, self, next);
			}, Duration.between(now, next).toMillis(), TimeUnit.MILLISECONDS);
			put(task, self[0]);
		}
	}

	private static void runSafe(Runnable task) {
		try {
			task.run();
		} catch (Throwable e) {
			LOG.error("scheduled task " + task + " failed", e);
		}
	}
}
