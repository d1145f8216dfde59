/*
 * Static helpers over Gson's JsonObject for building an object in one expression and reading
 * optional fields.
 */
package com.d3x.core.json;

import com.d3x.core.util.Option;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.function.Consumer;

/**
 * Helpers to build and read JSON objects.
 */
public class Json {

	public static JsonObject object( Consumer<JsonObject> filler ) {
		JsonObject object = new JsonObject();
		filler.accept( object );
		return object;
	}

	public static Option<String> getString( JsonObject object, String name ) {
		JsonElement value = object.get( name );
		// A missing field and an explicit JSON null both give an empty Option.
		return value == null || value.isJsonNull()? Option.empty() : Option.of( value.getAsString() );
	}

	/**
	 * Turns absence into JsonParseException, which HttpErrorMapper answers with 400.
	 */
	public static String getStringOrFail( JsonObject object, String name ) throws JsonParseException {
		String value = getString( object, name ).orNull();
		if( value == null ) {
			throw new JsonParseException( "Missing JSON field: " + name );
		}
		return value;
	}

	public static Option<Boolean> getBoolean( JsonObject object, String name ) {
		JsonElement value = object.get( name );
		return value == null || value.isJsonNull()? Option.empty() : Option.of( value.getAsBoolean() );
	}
}
