// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.entity;

public enum ObjectScope {
	TENANT, GLOBAL
}
