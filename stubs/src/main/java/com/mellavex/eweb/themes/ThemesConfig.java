// Stand-in for the platform's theme registry.
package com.mellavex.eweb.themes;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The installed themes; each has a folder eacl/themes/{name} of images under the web root and a login view. */
public class ThemesConfig {
	public static class Theme {
		private final String name, caption, loginurl;

		Theme(String name, String caption, String loginurl) {
			this.name = name;
			this.caption = caption;
			this.loginurl = loginurl;
		}

		public String getName() {
			return name;
		}

		public String getCaption() {
			return caption;
		}

		/** The login page's view name. */
		public String getLoginurl() {
			return loginurl;
		}
	}

	private static final Map<String, Theme> THEMES = new LinkedHashMap<String, Theme>();
	static {
		Theme t = new Theme("coolblue", "Cool blue", "eacl/login/login");
		THEMES.put(t.getName(), t);
	}

	public static Collection<Theme> getThemes() {
		return Collections.unmodifiableCollection(THEMES.values());
	}

	/** The theme called name; an unknown or null name gets the first (default) theme. */
	public static Theme getTheme(String name) {
		Theme t = name == null ? null : THEMES.get(name);
		return t != null ? t : THEMES.values().iterator().next();
	}
}
