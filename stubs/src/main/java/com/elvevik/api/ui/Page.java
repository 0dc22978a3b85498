// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.ui;

public interface Page {
	/** The page is served at /app/ui/{uri}. */
	String getUri();
}
