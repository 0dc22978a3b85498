// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectField {
	FieldType type();

	boolean hidden() default false;

	/** Applied by SingletonObjectDatabase to a new object. */
	String defaultValue() default "";

	String view() default "";

	FieldOptions[] options() default {};

	FieldRenderer renderer() default FieldRenderer.DEFAULT;
}
