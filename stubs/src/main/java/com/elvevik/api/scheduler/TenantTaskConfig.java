// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.scheduler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TenantTaskConfig {
	boolean allowTenantRunNow() default false;

	boolean allowRunNow() default false;
}
