// Stand-in for the platform's operation-log module descriptor.
package com.mellavex.ecore.log.extend;

public class OperationModule {
	private final String defaultCaption;
	private final String captionKey;

	public OperationModule(String moduleId, String defaultCaption, String captionKey) {
		this.defaultCaption = defaultCaption;
		this.captionKey = captionKey;
	}

	public String getDefaultCaption() {
		return defaultCaption;
	}

	public String getCaptionKey() {
		return captionKey;
	}
}
