/*
 * Hashes text with SHA-256 and encrypts strings with AES-GCM. The 256-bit key is the SHA-256
 * digest of the secret, so the same secret always gives the same key. Text must be decrypted under
 * the same secret it was encrypted with, and each ciphertext carries its own random IV.
 */
package com.d3x.core.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, and AES-GCM encryption under a key made from a secret.
 */
public class Crypto {

	static private final SecureRandom random = new SecureRandom();

	private final SecretKeySpec key;

	public Crypto( String secret ) {
		this.key = new SecretKeySpec( digest( secret ), "AES" );
	}

	/**
	 * Returns the SHA-256 hash of the text in lower case hex.
	 */
	public static String sha256( String text ) {
		return HexFormat.of().formatHex( digest( text ));
	}

	public String encrypt( String clearText ) {
		try {
			// A new 12-byte IV on every call, so encrypting the same text twice gives different
			// output.
			byte[] iv = new byte[12];
			random.nextBytes( iv );
			Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
			cipher.init( Cipher.ENCRYPT_MODE, key, new GCMParameterSpec( 128, iv ));
			byte[] data = cipher.doFinal( clearText.getBytes( StandardCharsets.UTF_8 ));
			// The output is Base64 of the IV followed by the ciphertext with its 16-byte tag. A
			// 5-byte text gives 12+5+16=33 bytes, which is 44 Base64 characters.
			return Base64.getEncoder().encodeToString( ByteBuffer.allocate( iv.length + data.length ).put( iv ).put( data ).array() );
		} catch( GeneralSecurityException ex ) {
			throw new RuntimeException( "Failed to encrypt", ex );
		}
	}

	public String decrypt( String cipherText ) {
		try {
			byte[] bytes = Base64.getDecoder().decode( cipherText );
			Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
			// The first 12 bytes are read back as the IV and the rest as ciphertext plus tag. A
			// wrong key or altered text fails the tag check and surfaces as RuntimeException.
			cipher.init( Cipher.DECRYPT_MODE, key, new GCMParameterSpec( 128, bytes, 0, 12 ));
			return new String( cipher.doFinal( bytes, 12, bytes.length - 12 ), StandardCharsets.UTF_8 );
		} catch( GeneralSecurityException ex ) {
			throw new RuntimeException( "Failed to decrypt", ex );
		}
	}

	private static byte[] digest( String text ) {
		try {
			return MessageDigest.getInstance( "SHA-256" ).digest( text.getBytes( StandardCharsets.UTF_8 ));
		} catch( NoSuchAlgorithmException ex ) {
			throw new RuntimeException( ex );
		}
	}
}
