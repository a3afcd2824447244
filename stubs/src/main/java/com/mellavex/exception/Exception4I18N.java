// Stand-in for the platform's localizable checked exception.
package com.mellavex.exception;

import com.mellavex.util.i18n.I18N;

public class Exception4I18N extends Exception {
	private static final long serialVersionUID = 1L;

	public Exception4I18N(String key, String defaultMsg) {
		super(I18N.getString(key, defaultMsg));
	}
}
