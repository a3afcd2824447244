// Stand-in for the platform's callback that hands the (re)created application context to servlet filters.
package com.mellavex.eweb.webinit;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

public interface RefreshApplicationContextEvent {
	void refreshContext(ApplicationContext ctx);

	/** Calls refreshContext on every bean of this type once all singletons exist, before the server takes requests. */
	@Component
	class Caller implements ApplicationContextAware, SmartInitializingSingleton {
		private ApplicationContext ctx;

		public void setApplicationContext(ApplicationContext ctx) {
			this.ctx = ctx;
		}

		public void afterSingletonsInstantiated() {
			ctx.getBeansOfType(RefreshApplicationContextEvent.class).values().forEach(b -> b.refreshContext(ctx));
		}
	}
}
