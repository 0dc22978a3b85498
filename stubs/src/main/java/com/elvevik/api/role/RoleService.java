// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.role;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RoleService {

	@Autowired
	private TenantAwareObjectDatabase<Role> database;

	public Role getRoleByUUID(String uuid) {
		return database.get(Role.class, SearchField.eq("uuid", uuid));
	}

	public void saveOrUpdate(Role role) {
		database.saveOrUpdate(role);
	}
}
