// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.template;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectDefinition {
	String resourceKey();

	ObjectScope scope() default ObjectScope.TENANT;

	ObjectType type();

	boolean creatable() default true;

	boolean updatable() default true;
}
