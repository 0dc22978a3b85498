// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.ui;

/**
 * Thrown to answer the request with a redirect (302) to the address.
 */
public class UriRedirect extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String uri;

	public UriRedirect(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}
}
