/*
 * Starts the real program once with system properties pointing at an in-memory database, then
 * drives it over HTTP. Every test shares that one server and database. Each test uses its own
 * usernames so the tests can run in any order. Helpers build account JSON, Authorization headers
 * and requests, and parse responses with the program's own Gson.
 */
package com.d3x.core.account;

import com.d3x.core.db.Database;
import com.d3x.core.db.DatabaseUtils;
import com.d3x.core.util.Crypto;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests each job of the user account service through the started program over HTTP.
 */
public class UserAccountServerTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the server
	 * and the refresh test's own Database see the same data.
	 */
	static private final String URL = "jdbc:h2:mem:security;DB_CLOSE_DELAY=-1";
	static private final HttpClient client = HttpClient.newBuilder().version( HttpClient.Version.HTTP_1_1 ).build();
	static private String base;

	@BeforeAll
	static public void start() throws Exception {
		// Port 0 picks a free port, and the socket is closed before the server binds that port.
		try( ServerSocket socket = new ServerSocket( 0 )) {
			System.setProperty( "port", String.valueOf( socket.getLocalPort() ));
			base = "http://127.0.0.1:" + socket.getLocalPort() + "/api/user";
		}
		// The admin file makes admin an administrator whose password is the hash of "secret", so
		// admin() logs in with Basic admin:secret.
		Path admin = Files.createTempFile( "admin", ".json" );
		Files.writeString( admin, json( "admin", true ));
		System.setProperty( "jdbc.url", URL );
		System.setProperty( "secret", "test-secret" );
		System.setProperty( "admin", admin.toString() );
		// Properties are set first because main reads them. The database starts empty, so main
		// inserts the admin.
		UserAccountMain.main( new String[0] );
	}

	@Test
	public void sha256() throws Exception {
		// Expects the response body to be exactly the fixed lower-case hex digest.
		HttpResponse<String> response = send( "GET", "/sha256?text=abc", admin(), null );
		assertEquals( "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", response.body() );
	}

	@Test
	public void passwordLogin() throws Exception {
		HttpResponse<String> response = send( "GET", "/", admin(), null );
		assertEquals( 200, response.statusCode() );
		// Keeps only the name=value part of Set-Cookie, then sends it alone to show the token logs
		// in without a password.
		String cookie = response.headers().firstValue( "Set-Cookie" ).orElseThrow().split( ";" )[0];
		HttpRequest request = HttpRequest.newBuilder( URI.create( base + "/" )).header( "Cookie", cookie ).build();
		assertEquals( "admin", account( client.send( request, HttpResponse.BodyHandlers.ofString() )).getUsername() );
		// A wrong password and a missing header both get 401 from the filter.
		assertEquals( 401, send( "GET", "/", basic( "admin", "wrong" ), null ).statusCode() );
		assertEquals( 401, send( "GET", "/", null, null ).statusCode() );
	}

	@Test
	public void apiKeyLogin() throws Exception {
		// admin-key is the API key from the admin file.
		assertEquals( 200, send( "GET", "/", apiKey( "admin", "admin-key" ), null ).statusCode() );
		assertEquals( 401, send( "GET", "/", apiKey( "admin", "wrong" ), null ).statusCode() );
		// An unknown scheme gets 401, whether from decoding "x" or from the scheme check.
		assertEquals( 401, send( "GET", "/", "Bearer x", null ).statusCode() );
	}

	@Test
	public void select() throws Exception {
		add( "sel1" );
		assertEquals( "sel1-key", account( send( "GET", "/", basic( "sel1", "sel1" ), null )).getApiKey() );
		// An admin may read another account by username.
		assertEquals( "sel1-key", account( send( "GET", "/?username=sel1", admin(), null )).getApiKey() );
		// A non-admin reading someone else's account gets 403, while an unknown name gets 400.
		assertEquals( 403, send( "GET", "/?username=admin", basic( "sel1", "sel1" ), null ).statusCode() );
		assertEquals( 400, send( "GET", "/?username=nobody", admin(), null ).statusCode() );
	}

	@Test
	public void list() throws Exception {
		add( "list1" );
		List<String> names = accounts().stream().map( UserAccount::getUsername ).collect( Collectors.toList() );
		assertTrue( names.containsAll( List.of( "admin", "list1" )));
		// Checks that the list comes back already sorted by username and that a non-admin may not
		// list accounts.
		assertEquals( names.stream().sorted().collect( Collectors.toList() ), names );
		assertEquals( 403, send( "GET", "/list", basic( "list1", "list1" ), null ).statusCode() );
	}

	@Test
	public void save() throws Exception {
		// One PUT saves two new accounts, and each can then log in with its own name as password.
		assertEquals( 200, send( "PUT", "/save", admin(), "[" + json( "save1", false ) + "," + json( "save2", false ) + "]" ).statusCode() );
		assertEquals( 200, send( "GET", "/", basic( "save1", "save1" ), null ).statusCode() );
		assertEquals( 200, send( "GET", "/", basic( "save2", "save2" ), null ).statusCode() );

		// The edit renames the password field to x, swaps the API key and sets admin true. The
		// checks show the name change kept, the key unchanged and admin still false after a user
		// saves their own account.
		String edit = json( "save1", true ).replace( "\"password\"", "\"x\"" ).replace( "save1-key", "other" ).replace( "First", "Changed" );
		assertEquals( 200, send( "PUT", "/save", basic( "save1", "save1" ), "[" + edit + "]" ).statusCode() );
		UserAccount account = account( send( "GET", "/", basic( "save1", "save1" ), null ));
		assertEquals( "Changed", account.getFirstName() );
		assertEquals( "save1-key", account.getApiKey() );
		assertFalse( account.isAdmin() );

		// A non-admin saving another user's account gets 403.
		assertEquals( 403, send( "PUT", "/save", basic( "save1", "save1" ), "[" + json( "save2", false ) + "]" ).statusCode() );
		// Renaming email to mail drops a required field, giving 400.
		assertEquals( 400, send( "PUT", "/save", admin(), "[" + json( "save3", false ).replace( "email", "mail" ) + "]" ).statusCode() );

		// Removing the apiKey pair leaves an account that reads back with a null API key.
		String keyless = json( "save4", false ).replace( ",\"apiKey\":\"save4-key\"", "" );
		assertEquals( 200, send( "PUT", "/save", admin(), "[" + keyless + "]" ).statusCode() );
		assertNull( account( send( "GET", "/", basic( "save4", "save4" ), null )).getApiKey() );
	}

	@Test
	public void delete() throws Exception {
		add( "del1" );
		assertEquals( 200, send( "PUT", "/delete?username=del1", admin(), null ).statusCode() );
		assertTrue( accounts().stream().noneMatch( account -> account.getUsername().equals( "del1" )));
		assertEquals( 401, send( "GET", "/", basic( "del1", "del1" ), null ).statusCode() );
		// Deleting a name that no longer exists gets 400.
		assertEquals( 400, send( "PUT", "/delete?username=del1", admin(), null ).statusCode() );
	}

	@Test
	public void reset() throws Exception {
		add( "reset1" );
		// The reset response body is the new clear password, then the new API key, and each is
		// used to log in.
		String password = send( "POST", "/reset/password?username=reset1", admin(), null ).body();
		assertEquals( 200, send( "GET", "/", basic( "reset1", password ), null ).statusCode() );
		String key = send( "POST", "/reset/api-key?username=reset1", admin(), null ).body();
		assertEquals( 200, send( "GET", "/", apiKey( "reset1", key ), null ).statusCode() );
		// A non-admin resetting the admin's password or key gets 403.
		assertEquals( 403, send( "POST", "/reset/password?username=admin", apiKey( "reset1", key ), null ).statusCode() );
		assertEquals( 403, send( "POST", "/reset/api-key?username=admin", apiKey( "reset1", key ), null ).statusCode() );
	}

	@Test
	public void changePassword() throws Exception {
		add( "change1" );
		// Old and new passwords are sent as hex SHA-256, the same form the filter verifies.
		String path = "/password?old=" + Crypto.sha256( "change1" ) + "&new=" + Crypto.sha256( "next" );
		assertEquals( 200, send( "POST", path, basic( "change1", "change1" ), null ).statusCode() );
		assertEquals( 200, send( "GET", "/", basic( "change1", "next" ), null ).statusCode() );
		// Repeating the change after it succeeded gets 400, because the old hash no longer
		// matches.
		assertEquals( 400, send( "POST", path, basic( "change1", "next" ), null ).statusCode() );
	}

	@Test
	public void refresh() throws Exception {
		// Inserts straight into the database, so the server learns of back1 and back2 only by
		// reloading.
		Database.Insert<UserAccount> insert = new Database( URL ).register( new UserAccount.Mapping() )
			.insert( UserAccount.class )
			.sql( String.format( DatabaseUtils.loadSql( "/sql/insert/user-account.sql" ), "security" ));
		insert.apply( UserAccountMain.gson.fromJson( json( "back1", false ), UserAccount.class ));
		assertTrue( send( "GET", "/refresh", admin(), null ).body().contains( "\"back1\"" ));
		insert.apply( UserAccountMain.gson.fromJson( json( "back2", false ), UserAccount.class ));
		// Waits up to 10 s, polling every 200 ms, for back2 to appear in the list without calling
		// /refresh.
		long end = System.currentTimeMillis() + 10000;
		while( accounts().stream().noneMatch( account -> account.getUsername().equals( "back2" ))) {
			assertTrue( System.currentTimeMillis() < end, "The scheduled refresh never loaded back2" );
			Thread.sleep( 200 );
		}
	}

	@Test
	public void credentialUpdateJson() {
		UserCredentialUpdate update = new UserCredentialUpdate( "user", "old", "new" );
		String json = UserAccountMain.gson.toJson( update );
		// Compares through toString because the round trip must keep all three fields; JSON with
		// only a username fails with JsonParseException.
		assertEquals( update.toString(), UserAccountMain.gson.fromJson( json, UserCredentialUpdate.class ).toString() );
		assertThrows( JsonParseException.class, () -> UserAccountMain.gson.fromJson( "{\"username\":\"user\"}", UserCredentialUpdate.class ));
	}

// ----------------------------------------------------------------------------------------------------------------
// Helpers
// ----------------------------------------------------------------------------------------------------------------

	static private String json( String username, boolean admin ) {
		return String.format( "{\"username\":\"%1$s\",\"password\":\"%2$s\",\"firstName\":\"First\",\"lastName\":\"Last\","
			+ "\"email\":\"%1$s@example.com\",\"timeZone\":\"UTC\",\"admin\":%3$s,\"apiKey\":\"%1$s-key\"}",
			username, Crypto.sha256( admin? "secret" : username ), admin );
	}

	static private String basic( String username, String password ) {
		// Base64 of user:password in the platform charset, which is enough for the ASCII names
		// used here.
		return "Basic " + Base64.getEncoder().encodeToString( ( username + ":" + password ).getBytes() );
	}

	static private String apiKey( String username, String key ) {
		return "ApiKey " + Base64.getEncoder().encodeToString( ( username + ":" + key ).getBytes() );
	}

	static private String admin() {
		return basic( "admin", "secret" );
	}

	static private void add( String username ) throws Exception {
		assertEquals( 200, send( "PUT", "/save", admin(), "[" + json( username, false ) + "]" ).statusCode() );
	}

	static private UserAccount account( HttpResponse<String> response ) {
		// Fails with the response body as the message when the status is not 200, then parses an
		// account.
		assertEquals( 200, response.statusCode(), response.body() );
		return UserAccountMain.gson.fromJson( response.body(), UserAccount.class );
	}

	static private List<UserAccount> accounts() throws Exception {
		HttpResponse<String> response = send( "GET", "/list", admin(), null );
		assertEquals( 200, response.statusCode(), response.body() );
		return UserAccountMain.gson.fromJson( response.body(), new TypeToken<List<UserAccount>>(){}.getType() );
	}

	static private HttpResponse<String> send( String method, String path, String auth, String body ) throws Exception {
		// Every request declares a JSON body type, and the Authorization header is left off when
		// auth is null, to test anonymous calls.
		HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( base + path ))
			.method( method, body == null? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ))
			.header( "Content-Type", "application/json" );
		if( auth != null ) {
			request.header( "Authorization", auth );
		}
		return client.send( request.build(), HttpResponse.BodyHandlers.ofString() );
	}
}
