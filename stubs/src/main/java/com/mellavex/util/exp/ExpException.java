// Stand-in for the platform's expression engine: a compile or evaluation error (unchecked).
package com.mellavex.util.exp;

public class ExpException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ExpException(String msg) {
		super(msg);
	}
}
