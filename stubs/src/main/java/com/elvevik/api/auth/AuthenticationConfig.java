// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.auth;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AuthenticationConfig {
	String resourceKey();

	String icon();

	String iconGroup();
}
