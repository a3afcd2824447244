// Stand-in for the platform's resource type: a module id and a type number, giving the id prefix module$type$.
package com.mellavex.ecore.resource;

public class ResourceType {
	private final String moduleId;
	private final int type;

	public ResourceType(String moduleId, int type, String caption, String captionI18nKey) {
		this.moduleId = moduleId;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getMoudleId() {
		return moduleId;
	}

	public String getMoudleType() {
		return ResourceUtil.getResourceId(moduleId, type, "");
	}
}
