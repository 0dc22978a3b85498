// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.avatar;

import java.util.Optional;

public interface AvatarProvider {
	Optional<Avatar> find(AvatarRequest request);

	/** Providers are asked in ascending order of weight. */
	int avatarWeight();
}
