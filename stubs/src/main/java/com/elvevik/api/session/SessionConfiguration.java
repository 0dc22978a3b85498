// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.session;

import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;

public class SessionConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 1L;

	/** Minutes. */
	@ObjectField(type = FieldType.TEXT, defaultValue = "30")
	Integer timeout;

	@Override
	public String getResourceKey() {
		return "sessionConfiguration";
	}

	public Integer getTimeout() {
		return timeout;
	}
}
