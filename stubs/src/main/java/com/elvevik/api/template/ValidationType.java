// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.template;

public enum ValidationType {
	DOMAIN, REQUIRED, EMAIL
}
