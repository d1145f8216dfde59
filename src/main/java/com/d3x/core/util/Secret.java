/*
 * Holds a secret as a char array and generates random ones from letters and digits.
 */
package com.d3x.core.util;

import java.security.SecureRandom;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A secret value, such as a generated password.
 */
@Getter
@AllArgsConstructor
public class Secret {

	static private final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	static private final SecureRandom random = new SecureRandom();

	private final char[] value;

	public static Secret random( int length ) {
		char[] value = new char[length];
		for( int i = 0; i < length; ++i ) {
			// Each character is drawn uniformly from the 62 letters and digits by SecureRandom, so
			// length 32 gives 32 such characters.
			value[i] = CHARS.charAt( random.nextInt( CHARS.length() ));
		}
		return new Secret( value );
	}
}
