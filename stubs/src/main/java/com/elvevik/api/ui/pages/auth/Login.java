// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.ui.pages.auth;

import com.elvevik.api.ui.Page;

public class Login implements Page {

	@Override
	public String getUri() {
		return "login";
	}
}
