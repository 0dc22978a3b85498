// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.permissions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LicensedFeature {
	String value();

	FeatureGroup group();
}
