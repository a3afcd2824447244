// Stand-in for the platform's loggable-operation contract.
package com.mellavex.ecore.log;

import com.mellavex.ecore.log.extend.OperationModule;

public interface Operation {
	String getOperId();

	String getDefaultCaption();

	String getCaptionKey();

	OperationModule getModule();
}
