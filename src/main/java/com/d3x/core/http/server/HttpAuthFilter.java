/*
 * Authenticates each request before it reaches a resource and records the caller in User's
 * thread-local for that request. The request filter reads a Basic password, an ApiKey or the token
 * cookie and checks it through the HttpAuthenticator, answering 401 on failure. A Basic login also
 * stores a new token in the authenticator and on the request context. The response filter turns
 * that token into a Set-Cookie header, then clears the thread-local.
 */
package com.d3x.core.http.server;

import com.d3x.core.util.Crypto;
import com.d3x.core.util.Secret;
import com.d3x.core.util.User;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import lombok.NonNull;

import org.glassfish.grizzly.http.server.Request;

/**
 * Lets in callers with a password, an API key or a login token cookie, and runs their request as that user.
 */
@Priority( Priorities.AUTHENTICATION )
public class HttpAuthFilter implements ContainerRequestFilter, ContainerResponseFilter {

	/**
	 * Serves as the cookie name, as the token key, and as the request property under which a new
	 * token waits for the response filter.
	 */
	static public final String COOKIE = "auth-token";

	private final HttpAuthenticator authenticator;

	/**
	 * Injected as a provider so that the Grizzly request, and its remote address, is looked up per
	 * request when the filter runs.
	 */
	@Inject
	private Provider<Request> request;

	public HttpAuthFilter( @NonNull HttpAuthenticator authenticator ) {
		this.authenticator = authenticator;
	}

	@Override
	public void filter( ContainerRequestContext context ) {
		try {
			User.setCurrentUser( new User( authenticate( context, request.get().getRemoteAddr() )));
		} catch( SecurityException | IllegalArgumentException ex ) {
			// IllegalArgumentException is caught as well, because Base64 decoding throws it on a
			// malformed header.
			context.abortWith( Response.status( Response.Status.UNAUTHORIZED ).entity( ex.getMessage() ).type( MediaType.TEXT_PLAIN ).build() );
		}
	}

	@Override
	public void filter( ContainerRequestContext context, ContainerResponseContext response ) {
		Object token = context.getProperty( COOKIE );
		if( token instanceof HttpAuthToken ) {
			String value = ((HttpAuthToken)token).getTokenValue();
			// A session cookie (max age -1) on path /, marked HttpOnly and not Secure.
			response.getHeaders().add( HttpHeaders.SET_COOKIE, new NewCookie( COOKIE, value, "/", null, null, -1, false, true ));
		}
		// Clearing here stops a pooled thread from carrying this user into its next request.
		User.clearCurrentUser();
	}

// ----------------------------------------------------------------------------------------------------------------
// Private methods
// ----------------------------------------------------------------------------------------------------------------

	private String authenticate( ContainerRequestContext context, String remoteIp ) {
		String header = context.getHeaderString( HttpHeaders.AUTHORIZATION );
		if( header == null ) {
			Cookie cookie = context.getCookies().get( COOKIE );
			if( cookie == null ) {
				throw new SecurityException( "No credentials given" );
			}
			// A cookie counts only from the address it was issued to; the same value sent from
			// another IP gets 401.
			return authenticator.getTokens()
				.filter( token -> token.getTokenValue().equals( cookie.getValue() ) && token.getRemoteIp().equals( remoteIp ))
				.map( HttpAuthToken::getUsername )
				.findFirst()
				.orElseThrow( () -> new SecurityException( "Invalid login token" ));
		}
		// For "Basic YWRtaW46c2VjcmV0" the space is at index 5 and the rest decodes to
		// admin:secret, giving scheme Basic, user admin and secret "secret". Splitting at the
		// first colon lets a password contain colons but not a username.
		int space = header.indexOf( ' ' );
		String credentials = new String( Base64.getDecoder().decode( header.substring( space + 1 ).trim() ), StandardCharsets.UTF_8 );
		int colon = credentials.indexOf( ':' );
		if( space < 0 || colon < 0 ) {
			throw new SecurityException( "Malformed credentials" );
		}
		String scheme = header.substring( 0, space );
		String username = credentials.substring( 0, colon );
		String secret = credentials.substring( colon + 1 );
		// An API key is verified as sent. A Basic password is first turned into its hex SHA-256
		// and then verified as chars.
		if( scheme.equalsIgnoreCase( "ApiKey" )) {
			authenticator.verify( username, secret );
		} else if( scheme.equalsIgnoreCase( "Basic" )) {
			authenticator.verify( username, Crypto.sha256( secret ).toCharArray() );
			// Each password login issues a new token of 32 random letters and digits, tied to the
			// caller's IP.
			HttpAuthToken token = new HttpAuthToken( username, COOKIE, new String( Secret.random( 32 ).getValue() ), remoteIp, Instant.now() );
			authenticator.add( token );
			context.setProperty( COOKIE, token );
		} else {
			throw new SecurityException( "Unsupported authorization scheme: " + scheme );
		}
		return username;
	}
}
