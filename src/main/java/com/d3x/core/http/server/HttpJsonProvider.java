/*
 * Converts JSON request and response bodies with the Gson it is given, so the adapters registered
 * on that Gson decide the wire form. Both checks accept every type, leaving the Consumes and
 * Produces media types to limit when the provider applies.
 */
package com.d3x.core.http.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import lombok.NonNull;

/**
 * Reads and writes JSON bodies with a Gson.
 */
@Consumes( MediaType.APPLICATION_JSON )
@Produces( MediaType.APPLICATION_JSON )
public class HttpJsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

	private final Gson gson;

	public HttpJsonProvider( @NonNull Gson gson ) {
		this.gson = gson;
	}

	@Override
	public boolean isReadable( Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType ) {
		return true;
	}

	@Override
	public Object readFrom( Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String,String> headers, InputStream input ) {
		// Reading by the generic type keeps element types, so a List<UserAccount> body yields
		// accounts rather than maps.
		return gson.fromJson( new InputStreamReader( input, StandardCharsets.UTF_8 ), genericType );
	}

	@Override
	public boolean isWriteable( Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType ) {
		return true;
	}

	@Override
	public void writeTo( Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String,Object> headers, OutputStream output ) throws IOException {
		// Writes UTF-8 and flushes without closing, leaving the stream open for the container.
		Writer writer = new OutputStreamWriter( output, StandardCharsets.UTF_8 );
		gson.toJson( value, genericType, writer );
		writer.flush();
	}
}
