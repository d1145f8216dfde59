/*
 * Tracks the user of the current thread in a ThreadLocal, which the auth filter sets and clears
 * around each request.
 */
package com.d3x.core.util;

import lombok.NonNull;
import lombok.Value;

/**
 * The user on whose behalf the calling thread runs.
 */
@Value
public class User {

	static private final ThreadLocal<User> current = new ThreadLocal<>();

	@NonNull String username;

	public static Option<User> current() {
		return Option.of( current.get() );
	}

	/**
	 * Unlike current(), a missing user throws SecurityException here, which HttpErrorMapper
	 * answers with 403.
	 */
	public static User getCurrentUser() throws SecurityException {
		User user = current.get();
		if( user == null ) {
			throw new SecurityException( "No user associated with calling thread" );
		}
		return user;
	}

	public static void setCurrentUser( User user ) {
		current.set( user );
	}

	public static void clearCurrentUser() {
		current.remove();
	}
}
