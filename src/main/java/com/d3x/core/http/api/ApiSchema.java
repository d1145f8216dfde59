/*
 * Names a schema and its path; usable only nested inside another annotation.
 */
package com.d3x.core.http.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( {} )
public @interface ApiSchema {

	String name();

	String path();
}
