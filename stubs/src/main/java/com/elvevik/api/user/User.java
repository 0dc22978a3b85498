// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.user;

import com.elvevik.api.entity.AbstractObject;

import java.util.Date;

public abstract class User extends AbstractObject {

	private static final long serialVersionUID = 1L;

	private String username;
	private String email;
	private String name;
	private String avatar;
	private Date lastLogin;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** A data URI. */
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}
}
