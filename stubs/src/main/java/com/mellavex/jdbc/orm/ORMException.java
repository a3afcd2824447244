// Stand-in for the platform's ORM exception.
package com.mellavex.jdbc.orm;

import com.mellavex.exception.RuntimeException4I18N;

public class ORMException extends RuntimeException4I18N {
	private static final long serialVersionUID = 1L;

	public ORMException(String i18nKey, String defaultMsg) {
		super(i18nKey, defaultMsg);
	}

	public ORMException(String i18nKey, String defaultMsg, Throwable cause) {
		super(i18nKey, defaultMsg);
		initCause(cause);
	}

	public ORMException(String i18nKey, String defaultMsg, Object[] params) {
		super(i18nKey, defaultMsg, params);
	}
}
