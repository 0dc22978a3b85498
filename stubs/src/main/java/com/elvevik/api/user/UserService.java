// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.user;

public interface UserService {
}
