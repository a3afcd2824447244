// Stand-in for the platform's per-module registry of loggable operations.
package com.mellavex.ecore.log.extend;

import java.util.List;
import java.util.Set;

import com.mellavex.ecore.log.Operation;

public interface SystemModuleOperationRegistry {
	List<Operation> getAllOperations();

	/** Operation ids not to record; null means none. */
	Set<String> getFilterOperIds();
}
