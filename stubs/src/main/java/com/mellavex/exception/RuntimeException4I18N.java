// Stand-in for the platform's localizable runtime exception.
package com.mellavex.exception;

import com.mellavex.util.i18n.I18N;

public class RuntimeException4I18N extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RuntimeException4I18N(String key, String defaultMsg) {
		super(I18N.getString(key, defaultMsg));
	}

	public RuntimeException4I18N(String key, String defaultMsg, Object... params) {
		super(I18N.getString(key, defaultMsg, params));
	}
}
