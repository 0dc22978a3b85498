// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.entity;

public enum ObjectType {
	COLLECTION, SINGLETON
}
