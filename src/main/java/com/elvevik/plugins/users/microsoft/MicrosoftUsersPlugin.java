/*
 * Plugin entry point that hands its wrapper to the shared Spring plugin base.
 */
package com.elvevik.plugins.users.microsoft;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class MicrosoftUsersPlugin extends AbstractSpringPlugin {

	public MicrosoftUsersPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
