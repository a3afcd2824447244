// Stand-in for the platform's i18n lookup: no bundles, the default text is the text.
package com.mellavex.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;

public final class I18N {
	private I18N() {
	}

	public static Locale getDefaultLocale() {
		return Locale.getDefault();
	}

	public static String getString(String key, String def) {
		return def;
	}

	/** def with {0}, {1}... replaced by params (MessageFormat); def unchanged without params. */
	public static String getString(String key, String def, Object[] params) {
		return getString(key, def, getDefaultLocale(), params);
	}

	public static String getString(String key, String def, Locale locale, Object[] params) {
		if (def == null || params == null || params.length == 0)
			return def;
		try {
			return new MessageFormat(def, locale == null ? getDefaultLocale() : locale).format(params);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}
}
