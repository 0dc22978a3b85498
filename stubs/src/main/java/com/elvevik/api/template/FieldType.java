// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.template;

public enum FieldType {
	TEXT, PASSWORD, BOOL
}
