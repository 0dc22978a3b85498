// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.events;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GenerateEventTemplates {
}
