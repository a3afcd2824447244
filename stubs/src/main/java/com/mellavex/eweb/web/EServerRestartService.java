// Stand-in for the platform's soft restart: the Spring application is stopped and run again in the same JVM.
package com.mellavex.eweb.web;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/** Learns the running application from its ApplicationReadyEvent; each run's context has its own instance. */
@Component
public class EServerRestartService implements ApplicationListener<ApplicationReadyEvent> {
	private static final Logger log = LoggerFactory.getLogger(EServerRestartService.class);
	private SpringApplication app;
	private String[] args;
	private ConfigurableApplicationContext ctx;

	@Override
	public void onApplicationEvent(ApplicationReadyEvent e) {
		app = e.getSpringApplication();
		args = e.getArgs();
		ctx = e.getApplicationContext();
		RunTimeConfig.setRestarting(false);
	}

	/**
	 * Marks the server restarting and, on a new thread, stops (ContextStoppedEvent) and closes the context and runs the
	 * application again; the flag clears when the new context is ready, or when the new run fails.
	 */
	public synchronized void restart() {
		if (app == null)
			throw new IllegalStateException("the application has not finished starting");
		if (RunTimeConfig.isRestarting())
			return;
		RunTimeConfig.setRestarting(true);
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(500); // lets the request that asked for the restart finish
				log.info("soft restart: stopping the application context");
				ctx.stop();
				ctx.close();
				log.info("soft restart: starting the application again");
				app.run(args);
			} catch (Throwable e) {
				log.error("soft restart failed", e);
				RunTimeConfig.setRestarting(false);
			}
		}, "eserver-restart");
		t.setDaemon(false);
		t.setContextClassLoader(Thread.currentThread().getContextClassLoader());
		t.start();
	}
}
