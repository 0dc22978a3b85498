// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TableAction {
	enum Target { ROW }

	String bundle();

	String icon();

	String resourceKey();

	Target target();

	String url();

	/** Created by Spring; decides whether the action shows for a row. */
	Class<? extends ActionFilter> filter();
}
