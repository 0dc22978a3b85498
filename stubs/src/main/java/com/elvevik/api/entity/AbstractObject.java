// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.entity;

import java.io.Serializable;

public abstract class AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public abstract String getResourceKey();
}
