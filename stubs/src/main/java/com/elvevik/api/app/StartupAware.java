// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.app;

public interface StartupAware {
	void onApplicationStartup();
}
