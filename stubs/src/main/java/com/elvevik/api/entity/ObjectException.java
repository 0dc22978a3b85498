// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.entity;

import com.elvevik.platform.PlatformApplication;

/**
 * Its message is the text of the key in the plug-in's i18n bundle, formatted with the args.
 */
public class ObjectException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ObjectException(String bundle, String key, Object... args) {
		super(PlatformApplication.text(bundle, key, args));
	}
}
