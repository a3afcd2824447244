// Stand-in for the platform's callback run after a restore.
package com.mellavex.ecore.backuprestore.restore.events;

public interface RestoreEvent {
	void call(RestoreEventContext ctx);
}
