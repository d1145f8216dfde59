package com.d3x.core.http.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an API request for the documentation of a resource method.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface ApiRequest {

	String id();

	String[] tags();

	String summary();

	/**
	 * Params default to none, but responses must always be given.
	 */
	ApiParam[] params() default {};

	ApiResponse[] responses();
}
