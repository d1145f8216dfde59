/*
 * Turns any exception from a request into a plain-text response carrying the matched exception's
 * message.
 */
package com.d3x.core.http.server;

import com.google.gson.JsonParseException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers a failed request with the status that the first known error in its cause chain calls for.
 */
public class HttpErrorMapper implements ExceptionMapper<Throwable> {

	static private final Logger log = LoggerFactory.getLogger( HttpErrorMapper.class );

	@Override
	public Response toResponse( Throwable error ) {
		// Walks from the thrown error down its causes, and the first match decides. A
		// RuntimeException wrapping an IllegalArgumentException gives 400. A SecurityException
		// raised past the filter gives 403, unlike the filter's own 401.
		for( Throwable ex = error; ex != null; ex = ex.getCause() ) {
			if( ex instanceof WebApplicationException ) {
				return text( Response.fromResponse( ((WebApplicationException)ex).getResponse() ), ex );
			} else if( ex instanceof SecurityException ) {
				return text( Response.status( Response.Status.FORBIDDEN ), ex );
			} else if( ex instanceof IllegalArgumentException || ex instanceof JsonParseException ) {
				return text( Response.status( Response.Status.BAD_REQUEST ), ex );
			}
		}
		// Only unmatched errors are logged, and they answer 500 with the outer message.
		log.error( "Request failed", error );
		return text( Response.serverError(), error );
	}

	private Response text( Response.ResponseBuilder builder, Throwable ex ) {
		return builder.entity( ex.getMessage() ).type( MediaType.TEXT_PLAIN ).build();
	}
}
