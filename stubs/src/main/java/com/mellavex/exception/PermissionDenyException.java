// Stand-in for the platform's "permission denied" exception.
package com.mellavex.exception;

public class PermissionDenyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PermissionDenyException(String msg) {
		super(msg);
	}
}
