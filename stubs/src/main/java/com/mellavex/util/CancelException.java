// Stand-in for the platform's "operation cancelled" exception.
package com.mellavex.util;

public class CancelException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
