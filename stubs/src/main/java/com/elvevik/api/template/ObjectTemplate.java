// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.template;

public class ObjectTemplate {

	private final String resourceKey;
	private final Class<?> type;

	public ObjectTemplate(String resourceKey, Class<?> type) {
		this.resourceKey = resourceKey;
		this.type = type;
	}

	public String getResourceKey() {
		return resourceKey;
	}

	public Class<?> getType() {
		return type;
	}
}
