// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.user;

public enum UserDatabaseCapabilities {
	LOGON, MODIFY_PASSWORD
}
