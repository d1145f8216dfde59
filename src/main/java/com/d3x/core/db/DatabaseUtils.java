/*
 * Loads SQL text from classpath resources through Class.getResourceAsStream, so a leading slash
 * resolves from the classpath root.
 */
package com.d3x.core.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DatabaseUtils {

	/**
	 * Returns the text of the SQL resource at the classpath path.
	 */
	public static String loadSql( String path ) {
		try( InputStream input = DatabaseUtils.class.getResourceAsStream( path )) {
			// A missing resource fails with IllegalArgumentException, a read error becomes
			// RuntimeException, and the text is decoded as UTF-8.
			if( input == null ) {
				throw new IllegalArgumentException( "No SQL resource at " + path );
			}
			return new String( input.readAllBytes(), StandardCharsets.UTF_8 );
		} catch( IOException ex ) {
			throw new RuntimeException( "Failed to load SQL from " + path, ex );
		}
	}
}
