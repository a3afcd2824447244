// Stand-in for the platform's exception helpers: every method throws.
package com.mellavex.util;

import com.mellavex.exception.RuntimeException4I18N;

public final class ExceptionHandler {
	private ExceptionHandler() {
	}

	public static void throwRuntimeException(String msg) {
		throw new RuntimeException(msg);
	}

	public static void throwRuntimeException(String i18nKey, String defaultMsg, Object... params) {
		throw new RuntimeException4I18N(i18nKey, defaultMsg, params);
	}

	/** A RuntimeException or Error is rethrown as is; anything else is wrapped. */
	public static void rethrowRuntimeException(Throwable e) {
		if (e instanceof RuntimeException)
			throw (RuntimeException) e;
		if (e instanceof Error)
			throw (Error) e;
		throw new RuntimeException(e == null ? null : e.getMessage(), e);
	}

	/** Throws an i18n runtime exception with the given message and e as its cause. */
	public static void rethrowRuntimeException(Throwable e, String key, String def, Object... params) {
		RuntimeException4I18N r = new RuntimeException4I18N(key, def, params);
		r.initCause(e);
		throw r;
	}

	public static void rethrow(Throwable e, String key, String def) {
		rethrowRuntimeException(e, key, def, (Object[]) null);
	}

	public static void throwBusinessException(String key, String def, Object[] params) {
		throw new RuntimeException4I18N(key, def, params);
	}
}
