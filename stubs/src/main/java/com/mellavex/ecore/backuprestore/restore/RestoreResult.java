// Stand-in for the platform's outcome of a module's restore.
package com.mellavex.ecore.backuprestore.restore;

import com.mellavex.ecore.backuprestore.restore.events.RestoreEventContext;

import java.util.ArrayList;
import java.util.List;

/** Whoever runs the restore passes each of getRestoreEvents() to the provider's getRestoreEvent().call afterwards. */
public class RestoreResult {
	private boolean needRestart;
	private final List<RestoreEventContext> events = new ArrayList<>();

	public void setNeedRestart(boolean needRestart) {
		this.needRestart = needRestart;
	}

	public boolean isNeedRestart() {
		return needRestart;
	}

	/** A new, registered context for the restore event. */
	public RestoreEventContext addRestoreEvent() {
		RestoreEventContext c = new RestoreEventContext();
		events.add(c);
		return c;
	}

	public List<RestoreEventContext> getRestoreEvents() {
		return events;
	}
}
