// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.spring;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * The platform scans the package of a started plug-in's class into its Spring context.
 */
public abstract class AbstractSpringPlugin extends Plugin {

	@SuppressWarnings("deprecation")
	protected AbstractSpringPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
