/*
 * Starts the user account service. It reads system properties, builds a Crypto and a Database with
 * the account and token mappings, and creates the schema. If the account table is empty, it
 * inserts a first account from a JSON file. It then starts a UserAccountServer and publishes it
 * through Jersey on Grizzly, with the auth filter, the Gson body provider and the error mapper.
 * Steps run strictly in this order: the schema must exist before the select, and the server must
 * be started before it is registered.
 */
package com.d3x.core.account;

import com.d3x.core.db.Database;
import com.d3x.core.db.DatabaseUtils;
import com.d3x.core.http.server.HttpAuthFilter;
import com.d3x.core.http.server.HttpAuthToken;
import com.d3x.core.http.server.HttpErrorMapper;
import com.d3x.core.http.server.HttpJsonProvider;
import com.d3x.core.util.Crypto;
import com.d3x.core.util.Modules;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the user account service over HTTP, configured by system properties.
 */
public class UserAccountMain {

	static private final Logger log = LoggerFactory.getLogger( UserAccountMain.class );

	/**
	 * The tests share this Gson, so they read and write accounts and credential updates through
	 * the same adapters the HTTP layer uses.
	 */
	static final Gson gson = new GsonBuilder()
		.registerTypeAdapter( UserAccount.class, new UserAccount.Serializer() )
		.registerTypeAdapter( UserAccount.class, new UserAccount.Deserializer() )
		.registerTypeAdapter( UserCredentialUpdate.class, new UserCredentialUpdate.Serializer() )
		.registerTypeAdapter( UserCredentialUpdate.class, new UserCredentialUpdate.Deserializer() )
		.create();

	public static void main( String[] args ) throws Exception {
		// Only the secret is required. The port defaults to 8080 and the schema name to security,
		// and a missing secret stops startup before the database is touched.
		int port = Integer.getInteger( "port", 8080 );
		String schema = System.getProperty( "schema", "security" );
		String secret = System.getProperty( "secret" );
		if( secret == null ) {
			throw new IllegalArgumentException( "The secret system property is required" );
		}
		// This one Crypto encrypts the first account's credentials below and is also handed to the
		// server, so stored values stay readable under this secret.
		Crypto crypto = new Crypto( secret );
		Database database = new Database( System.getProperty( "jdbc.url", "jdbc:h2:./data/security;DB_CLOSE_DELAY=-1" ))
			.register( new UserAccount.Mapping() )
			.register( new HttpAuthToken.Mapping() );
		// The schema script is formatted with the schema name and runs before any select, so a new
		// database gets its tables first.
		try( Connection conn = database.getConnection(); Statement stmt = conn.createStatement() ) {
			stmt.execute( String.format( DatabaseUtils.loadSql( "/sql/create/schema.sql" ), schema ));
		}
		// The schema name is passed as both format arguments of the select SQL.
		String selectSql = String.format( DatabaseUtils.loadSql( "/sql/select/user-accounts.sql" ), schema, schema );
		// The admin file is read only when no account exists; later starts with accounts present
		// ignore it.
		if( database.select( UserAccount.class ).sql( selectSql ).list().isEmpty() ) {
			addAdmin( database, schema, crypto );
		}

		// The single-thread scheduler is registered by type in the Modules handed to the server.
		Modules modules = new Modules().register( ScheduledExecutorService.class, Executors.newSingleThreadScheduledExecutor() );
		UserAccountServer server = new UserAccountServer( modules, database, schema, crypto );
		server.start();
		// Stops the server when the JVM shuts down.
		Runtime.getRuntime().addShutdownHook( new Thread( server::stop ));

		// Puts the server's resources behind the auth filter, reads and writes JSON bodies with
		// the shared Gson, and maps failures through HttpErrorMapper.
		ResourceConfig config = new ResourceConfig()
			.register( server )
			.register( new HttpAuthFilter( server.getAuthenticator() ))
			.register( new HttpJsonProvider( gson ))
			.register( HttpErrorMapper.class );
		// Binds only the loopback address. main returns once the HTTP server is created, which the
		// test relies on.
		URI uri = URI.create( "http://127.0.0.1:" + port + "/" );
		GrizzlyHttpServerFactory.createHttpServer( uri, config );
		log.info( "User account service listening at {}api/user", uri );
	}

	/**
	 * Adds the first account from the JSON file named by the admin system property.
	 */
	private static void addAdmin( Database database, String schema, Crypto crypto ) throws Exception {
		// With an empty table and no admin property, startup fails rather than run with no account
		// that can log in.
		String path = System.getProperty( "admin" );
		if( path == null ) {
			throw new IllegalArgumentException( "No account exists yet: name a JSON file of the first account in the admin system property" );
		}
		UserAccount admin = gson.fromJson( Files.readString( Path.of( path )), UserAccount.class );
		String insertSql = String.format( DatabaseUtils.loadSql( "/sql/insert/user-account.sql" ), schema );
		// The password and API key are encrypted before the insert, and a null field stays null.
		// In the test's admin file the password is already a hex SHA-256, so the stored value is
		// an encryption of that hex text.
		database.insert( UserAccount.class )
			.sql( insertSql )
			.apply( admin.toBuilder()
				.password( admin.getPassword() != null? crypto.encrypt( admin.getPassword() ) : null )
				.apiKey( admin.getApiKey() != null? crypto.encrypt( admin.getApiKey() ) : null )
				.build() );
		log.info( "Added the first account: {}", admin.getUsername() );
	}
}
