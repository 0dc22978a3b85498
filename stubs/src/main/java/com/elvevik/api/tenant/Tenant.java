// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.tenant;

import java.io.Serializable;

public class Tenant implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uuid;

	public Tenant(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}
}
