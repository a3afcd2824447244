// Stand-in for the platform's server status holder.
package com.mellavex.ecore.server;

import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/** STARTING until the Spring context is up (or started again), then READY; RESTART when told. */
@Component
public class ServerEnvironment {
	private volatile EsStatusType status = EsStatusType.STARTING;

	@EventListener({ ContextRefreshedEvent.class, ContextStartedEvent.class })
	void contextUp() {
		status = EsStatusType.READY;
	}

	public boolean isReady() {
		return status == EsStatusType.READY;
	}

	public void setStatus(EsStatusType status) {
		this.status = status;
	}
}
