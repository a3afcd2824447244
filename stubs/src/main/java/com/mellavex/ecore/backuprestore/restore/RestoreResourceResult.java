// Stand-in for the platform's outcome of restoring one resource.
package com.mellavex.ecore.backuprestore.restore;

public class RestoreResourceResult {
	private final boolean success;
	private final String rid;
	private Throwable ex;

	public RestoreResourceResult(boolean success, String rid) {
		this.success = success;
		this.rid = rid;
	}

	public void setEx(Throwable ex) {
		this.ex = ex;
	}
}
