// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.avatar;

import com.elvevik.api.user.User;

import java.util.Optional;

public class AvatarRequest {

	private final User user;

	public AvatarRequest(User user) {
		this.user = user;
	}

	public Optional<User> user() {
		return Optional.ofNullable(user);
	}
}
