// Stand-in for the platform's scheduler library.
package com.sshtools.gardensched;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TaskConfig {
	Affinity affinity();

	String bundle();

	String key();
}
