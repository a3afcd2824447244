// Stand-in for the platform's icon-page controller base: a page of icons listed in a JSON menu file.
package com.mellavex.eweb.action;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestMapping;

public abstract class ActionIconPage {
	/** The default handler of the subclass's class-level @RequestMapping path. */
	@RequestMapping
	public String iconPage(HttpServletRequest req) {
		return listPage(req);
	}

	/**
	 * Reads the JSON array of getConfigPath() from the classpath, drops the entries filter hides, calls setAttribute and
	 * puts "title" (getTitle()) and "items" (the kept entries as maps) into the request; returns getIconPage().
	 */
	protected String listPage(HttpServletRequest req) {
		JSONArray all;
		try (InputStream in = getClass().getResourceAsStream(getConfigPath())) {
			if (in == null)
				throw new IllegalStateException("icon page config not found on the classpath: " + getConfigPath());
			all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		List<Map<String, Object>> items = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject o = all.getJSONObject(i);
			if (!filter(req, o))
				items.add(o.toMap());
		}
		setAttribute(req);
		req.setAttribute("title", getTitle());
		req.setAttribute("items", items);
		return getIconPage();
	}

	/** True hides the entry; by default every entry is shown. */
	protected boolean filter(HttpServletRequest req, JSONObject entry) {
		return false;
	}

	/** Hook for extra request attributes. */
	protected void setAttribute(HttpServletRequest req) {
	}

	/** Classpath path of the JSON array of icon entries. */
	protected abstract String getConfigPath();

	protected abstract String getTitle();

	/** The view; by default the one named like the class-level @RequestMapping path. */
	protected String getIconPage() {
		RequestMapping m = AnnotatedElementUtils.findMergedAnnotation(ClassUtils.getUserClass(this), RequestMapping.class);
		return m == null || m.path().length == 0 ? null : m.path()[0];
	}
}
