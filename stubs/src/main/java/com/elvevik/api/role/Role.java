// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.role;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.user.User;

import java.util.LinkedHashSet;
import java.util.Set;

public class Role extends AbstractObject {

	private static final long serialVersionUID = 1L;

	private String name;
	private boolean system;
	private boolean allUsers;
	private boolean managed;
	private final Set<String> userTemplates = new LinkedHashSet<>();
	private final Set<User> users = new LinkedHashSet<>();

	@Override
	public String getResourceKey() {
		return "role";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isAllUsers() {
		return allUsers;
	}

	public void setAllUsers(boolean allUsers) {
		this.allUsers = allUsers;
	}

	public boolean isManaged() {
		return managed;
	}

	public void setManaged(boolean managed) {
		this.managed = managed;
	}

	public Set<String> getUserTemplates() {
		return userTemplates;
	}

	public Set<User> getUsers() {
		return users;
	}
}
