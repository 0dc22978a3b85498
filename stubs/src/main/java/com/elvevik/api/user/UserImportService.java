// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.user;

import java.time.Instant;

public interface UserImportService {

	interface ImportFeedback {

		void userUpdated(User user);

		void userImported(User user);

		/** Reported before the first user. */
		void importCount(long count);
	}

	void importUsers(Instant lastImport, ImportFeedback feedback);
}
