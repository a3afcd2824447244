// Stand-in for the platform's registry of the action URL that opens each @ResourcePath resource.
package com.mellavex.eweb.actionsmgr;

import com.mellavex.eweb.ResourcePath;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.WebApplicationContext;

/** Built from the Spring beans that carry @ResourcePath: resource id → context path + the class-level @RequestMapping path. */
@Component
public class ActionMapping implements ApplicationContextAware {
	private static volatile ActionMapping instance;
	private ApplicationContext ctx;
	private volatile Map<String, String> urls;

	public static ActionMapping getInstance() {
		if (instance == null)
			throw new IllegalStateException("the action mapping is not set up: no Spring context");
		return instance;
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
		instance = this;
	}

	/** The URL of the controller registered for resourceId, e.g. "/eacl/userpm", or null when none is. */
	public String getActionURL(String resourceId) {
		if (urls == null)
			synchronized (this) {
				if (urls == null)
					urls = scan();
			}
		return urls.get(resourceId);
	}

	private Map<String, String> scan() {
		String base = ctx instanceof WebApplicationContext w && w.getServletContext() != null ? w.getServletContext().getContextPath() : "";
		Map<String, String> m = new HashMap<>();
		for (String name : ctx.getBeanNamesForAnnotation(ResourcePath.class)) {
			Class<?> type = ctx.getType(name);
			if (type == null)
				continue;
			type = ClassUtils.getUserClass(type);
			ResourcePath rp = AnnotatedElementUtils.findMergedAnnotation(type, ResourcePath.class);
			RequestMapping rm = AnnotatedElementUtils.findMergedAnnotation(type, RequestMapping.class);
			if (rp != null && rm != null && rm.path().length > 0) {
				String p = rm.path()[0];
				m.put(rp.value(), base + (p.startsWith("/") ? p : "/" + p));
			}
		}
		return m;
	}
}
