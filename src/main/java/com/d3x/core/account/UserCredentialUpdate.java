/*
 * Holds a username with old and new passwords, plus Gson adapters that write it as, and read it
 * from, a JSON object with those three string properties.
 */
package com.d3x.core.account;

import com.d3x.core.json.Json;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class UserCredentialUpdate {

	@NonNull private String username;
	@NonNull private String oldPassword;
	@NonNull private String newPassword;
	
// ----------------------------------------------------------------------------------------------------------------
// JSON serialization
// ----------------------------------------------------------------------------------------------------------------	
	
	static public class Serializer implements JsonSerializer<UserCredentialUpdate> {

		@Override
		public JsonElement serialize( UserCredentialUpdate value, Type type, JsonSerializationContext context ) {
			// A null value becomes JSON null rather than an empty object.
			return value == null? JsonNull.INSTANCE : Json.object( object -> {
				object.addProperty( "username", value.username );
				object.addProperty( "oldPassword", value.oldPassword );
				object.addProperty( "newPassword", value.newPassword );
			});
		}
	}
	
	static public class Deserializer implements JsonDeserializer<UserCredentialUpdate> {
		@Override 
		public UserCredentialUpdate deserialize( JsonElement json, Type type, JsonDeserializationContext context ) throws JsonParseException {
			// A null element or JSON null gives a null object instead of an exception.
			if( json == null || json.equals( JsonNull.INSTANCE ) ) {
				return null;
			}
			// Gson's getAsJsonObject throws IllegalStateException when the element is not an
			// object, such as a string or array.
			JsonObject object = json.getAsJsonObject();
			String username = Json.getStringOrFail( object, "username" );
			String oldPassword = Json.getStringOrFail( object, "oldPassword" );
			String newPassword = Json.getStringOrFail( object, "newPassword" );						
			// The constructor's null checks apply here as well.
			return new UserCredentialUpdate( username, oldPassword, newPassword );
		}
	}	
}
