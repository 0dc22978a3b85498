// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.permissions;

public enum FeatureGroup {
	PROFESSIONAL
}
