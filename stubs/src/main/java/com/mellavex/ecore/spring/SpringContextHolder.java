// Stand-in for the platform's static access to the Spring context.
package com.mellavex.ecore.spring;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** A BeanFactoryPostProcessor so it receives the context before any ordinary bean is created. */
@Component
public class SpringContextHolder implements ApplicationContextAware, BeanFactoryPostProcessor {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		context = ctx;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory bf) {
	}

	private static ApplicationContext ctx() {
		if (context == null)
			throw new IllegalStateException("Spring application context is not set up");
		return context;
	}

	public static <T> T getBean(Class<T> type) {
		return ctx().getBean(type);
	}

	public static <T> T getBean(String name, Class<T> type) {
		return ctx().getBean(name, type);
	}

	/** Creates a prototype bean with the given constructor arguments. */
	public static <T> T getBean(Class<T> type, Object... args) {
		return ctx().getBean(type, args);
	}
}
