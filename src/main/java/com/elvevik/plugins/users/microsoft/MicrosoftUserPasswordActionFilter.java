/*
 * Shows the template action it is attached to only while the singleton Microsoft users
 * configuration has import enabled, reading the configuration again on each call.
 */
package com.elvevik.plugins.users.microsoft;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

import org.springframework.beans.factory.annotation.Autowired;

public class MicrosoftUserPasswordActionFilter implements ActionFilter {

	@Autowired
	private SingletonObjectDatabase<MicrosoftUsersConfiguration>configRepository;
	
	@Override
	public boolean showAction(AbstractObject object) {
		return configRepository.getObject(MicrosoftUsersConfiguration.class).getImportEnabled();
	}

}
