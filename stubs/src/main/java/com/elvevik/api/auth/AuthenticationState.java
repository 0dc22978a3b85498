// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.auth;

import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.util.Optional;

/**
 * One per HTTP session; the login page is its current page.
 */
public class AuthenticationState implements Serializable {

	private static final long serialVersionUID = 1L;

	private User user;
	private boolean failed;

	public Optional<Class<? extends Page>> getCurrentPage() {
		return Optional.of(Login.class);
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	/**
	 * Signs the user into the HTTP session and gives the redirect to the page that shows them.
	 */
	public UriRedirect maybeAttachToSession(HttpServletRequest request, Integer timeoutMinutes) {
		var session = request.getSession(true);
		session.setAttribute("user", user);
		session.setMaxInactiveInterval(timeoutMinutes * 60);
		return new UriRedirect("/app/ui/home");
	}
}
