// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.db;

/**
 * Matches objects whose bean property of that name equals the value.
 */
public record SearchField(String name, Object value) {

	public static SearchField eq(String name, Object value) {
		return new SearchField(name, value);
	}
}
