// Stand-in for the platform's reflective bean wrapper.
package com.mellavex.util.reflect;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Reads bean properties through their getters; names are matched ignoring case. */
public class DynaBean<T> {
	private static final Map<Class<?>, Map<String, Method>> GETTERS = new ConcurrentHashMap<Class<?>, Map<String, Method>>();
	private final T bean;
	private final Map<String, Method> getters;

	private DynaBean(T bean, Map<String, Method> getters) {
		this.bean = bean;
		this.getters = getters;
	}

	public static DynaBean<?> getDynaBean(Object bean) {
		return new DynaBean<Object>(bean, GETTERS.computeIfAbsent(bean.getClass(), DynaBean::readGetters));
	}

	private static Map<String, Method> readGetters(Class<?> cls) {
		Map<String, Method> m = new HashMap<String, Method>();
		try {
			for (PropertyDescriptor p : Introspector.getBeanInfo(cls, Object.class).getPropertyDescriptors())
				if (p.getReadMethod() != null) {
					p.getReadMethod().trySetAccessible();
					m.put(p.getName().toLowerCase(), p.getReadMethod());
				}
		} catch (java.beans.IntrospectionException e) {
			throw new IllegalStateException(e);
		}
		return m;
	}

	/** The getter's value; for an unknown name the extension field of that name, else null. */
	public Object getValue(String propertyName) {
		Method g = propertyName == null ? null : getters.get(propertyName.toLowerCase());
		if (g == null)
			return bean instanceof ExtProperties && propertyName != null ? ((ExtProperties) bean).getExtValues().get(propertyName) : null;
		try {
			return g.invoke(bean);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
