package com.d3x.core.http.server;

import java.util.stream.Stream;

/**
 * Checks the credentials of HTTP callers, and keeps the login tokens issued to them.
 */
public interface HttpAuthenticator {

	void add( HttpAuthToken token );

	Stream<HttpAuthToken> getTokens();

	/**
	 * Throws SecurityException when the key does not match.
	 */
	void verify( String username, String apiKey ) throws SecurityException;

	/**
	 * The password arrives as the lower-case hex SHA-256 of what the caller sent.
	 */
	void verify( String username, char[] password ) throws SecurityException;
}
