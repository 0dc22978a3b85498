// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.auth;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Page;
import com.elvevik.api.user.UserDatabase;

import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationService {

	@Autowired
	private ObjectProvider<UserDatabase> databases;

	public AuthenticationState getCurrentState() {
		var session = Request.get().getSession(true);
		if(session.getAttribute("authenticationState") instanceof AuthenticationState state) {
			return state;
		}
		var state = new AuthenticationState();
		session.setAttribute("authenticationState", state);
		return state;
	}

	public void reportAuthenticationFailure(AuthenticationState state, Page page) {
		state.setFailed(true);
	}

	/**
	 * Registers the login with the database that holds the state's user.
	 */
	public AuthenticationState completeAuthentication(AuthenticationState state, Optional<?> redirect) {
		databases.stream().filter(d -> d.getUserClass().isInstance(state.getUser())).findFirst().orElseThrow()
				.registerLogin(state.getUser());
		state.setFailed(false);
		return state;
	}
}
