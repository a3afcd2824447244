// Stand-in for the platform's bad-request-parameter exception.
package com.mellavex.exception;

public class IllegalParameterException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public IllegalParameterException(String msg) {
		super(msg);
	}

	public IllegalParameterException(Throwable cause) {
		super(cause);
	}
}
