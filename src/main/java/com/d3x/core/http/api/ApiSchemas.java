package com.d3x.core.http.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes the schemas a resource refers to in its API description.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface ApiSchemas {

	/**
	 * Each entry pairs a schema name, as referred to in the API description, with its path.
	 */
	ApiSchema[] value();
}
