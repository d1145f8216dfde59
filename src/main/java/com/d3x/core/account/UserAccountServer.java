/*
 * Serves the user-account REST endpoints from an in-memory map of accounts keyed by username. The
 * map is loaded from the database on start and, when the modules supply a
 * ScheduledExecutorService, reloaded every five seconds by replacing the whole map. Reads answer
 * from the map; writes run the insert SQL and then either put the written record into the map or
 * reload it. Admin-only calls pass through withAdmin, which looks up the calling thread's user in
 * the map. The inner Authenticator checks an API key or password against the same map by
 * decrypting stored values with the Crypto, and stores and lists auth tokens in the schema's
 * auth_token table. doStart must run before requests, since the map starts empty.
 */
package com.d3x.core.account;

import com.d3x.core.db.Database;
import com.d3x.core.db.DatabaseMapping;
import com.d3x.core.db.DatabaseUtils;
import com.d3x.core.http.api.ApiParam;
import com.d3x.core.http.api.ApiRequest;
import com.d3x.core.http.api.ApiResponse;
import com.d3x.core.http.api.ApiSchema;
import com.d3x.core.http.api.ApiSchemas;
import com.d3x.core.http.server.HttpAuthToken;
import com.d3x.core.http.server.HttpAuthenticator;
import com.d3x.core.util.Crypto;
import com.d3x.core.util.Identity;
import com.d3x.core.util.LifeCycle;
import com.d3x.core.util.Modules;
import com.d3x.core.util.Option;
import com.d3x.core.util.Secret;
import com.d3x.core.util.User;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path( "/api/user" )
@ApiSchemas( { 
	// Both schema names are referenced by name in the @ApiResponse and @ApiParam annotations of
	// the endpoints below.
	@ApiSchema( name = "UserAccount", path = "/api/schema/user-account.json" ),
	@ApiSchema( name = "UserAccountArray", path = "/api/schema/user-account-array.json" )
})
public class UserAccountServer extends LifeCycle.Base implements UserAccountApi {
	
	static private final Logger log = LoggerFactory.getLogger( UserAccountServer.class );
	
	// Database schema name, put into each SQL template's %s placeholders by String.format, once or
	// twice depending on the template.
	private String schema;
		
// ----------------------------------------------------------------------------------------------------------------
// DI fields
// ----------------------------------------------------------------------------------------------------------------
	
	private Crypto crypto;
	// Consulted only in doStart, to find an optional executor for the periodic reload.
	private Modules modules;
	private Database database;
	
// ----------------------------------------------------------------------------------------------------------------
// Internal fields
// ----------------------------------------------------------------------------------------------------------------

	private Map<String,UserAccount> accountMap;
	// Empty until doStart finds an executor; doStop cancels the task only when one was scheduled.
	private Option<ScheduledFuture<?>> future;	
	// Shares this server's accountMap and database, so its checks see whatever map the latest
	// reload or save left.
	private HttpAuthenticator authenticator = new Authenticator();
		
	// The account map starts empty, so every lookup fails until doStart has loaded it.
	public UserAccountServer(
		@NonNull Modules modules, 
		@NonNull Database database, 
		@NonNull String schema, 
		@NonNull Crypto crypto
	) {
		this.schema = schema;
		this.crypto = crypto;
		this.modules = modules;
		this.database = database;
		this.future = Option.empty();
		this.accountMap = new HashMap<>();
	}
	
	// Returns the single Authenticator created with this server, not a new one per call.
	public HttpAuthenticator getAuthenticator() {	
		return authenticator;
	}
	
	// Loads the map synchronously before scheduling anything, so accounts are available even when
	// no executor is registered and no periodic refresh happens.
	@Override
	protected void doStart() throws RuntimeException {		
		accountMap = reload();
		future = modules
			.get( ScheduledExecutorService.class )
			.map( executor -> {
				Duration duration = Duration.ofSeconds( 5 );
				long interval = duration.toMillis();
				// Each run swaps in a new map rather than changing the old one; with fixed delay
				// the first reload starts 5000 ms after start and each later one 5000 ms after the
				// previous finishes.
				return executor.scheduleWithFixedDelay( () -> accountMap = reload(), interval, interval, TimeUnit.MILLISECONDS );
			});		
	}
		
	@Override
	protected void doStop() throws RuntimeException {		
		// cancel(false) does not interrupt a reload already running; that reload still assigns its
		// fresh map when it completes.
		accountMap.clear();
		future.ifPresent( v -> v.cancel( false ));
	}

	@Override
	@GET
	@Path( "/refresh" )
	@Produces( MediaType.APPLICATION_JSON )
	@ApiRequest(
		id = "/refresh",
		tags = "User API",
		summary = "Refreshes the user account cache (requires admin rights)",
		responses = @ApiResponse( code = 200, schema = "UserAccountArray", desc = "The array of user accounts" )
	)
	public List<UserAccount> refresh() {
		// The reload happens only after the admin check passes, and the caller gets a copy of the
		// map's values rather than the map's own collection.
		return withAdmin( () -> {
			accountMap = reload();
			return new ArrayList<>( accountMap.values() );
		});
	}
	
	@GET
	@Path( "/sha256" )
	@Produces( MediaType.TEXT_PLAIN )
	@ApiRequest(
		id = "sha-256", 
		tags = "User API", 
		summary = "Returns SHA-256 hash for input string",
		params = @ApiParam(
			name = "text", 
			in = "query", 
			desc = "Some text to hash",
			schema = "string"
		),
		responses = @ApiResponse( code = 200, schema = "string", desc = "The SHA-256 hash of the string" ))
	public String sha256( @QueryParam("text") String text ) {
		// Static hashing only: no account lookup or admin check applies to this endpoint.
		return Crypto.sha256( text );
	}
	
	@Override
	@GET
	@Path( "/" )
	@Produces( MediaType.APPLICATION_JSON )
	@ApiRequest(
		id = "select-user", 
		tags = "User API", 
		summary = "Returns the user account details",
		params = @ApiParam( name = "username", in = "query", desc = "Optional username, otherwise current caller assumed", schema = "string" ),
		responses = {
			@ApiResponse( code = 200, schema = "UserAccount", desc = "The user account details" ),
			@ApiResponse( code = 403, schema = "string", desc = "If calling user is not username or calling user does not have admin rights" )
		}
	)	
	public UserAccount select( @QueryParam("username") String username ){		
		// The caller must have an account in the map even to read their own record.
		UserAccount current = accountMap.get( User.getCurrentUser().getUsername() );
		if( current == null ) {
			throw new SecurityException( "Unknown user associated with calling thread" );
		}
		// A null username parameter means the caller's own account.
		UserAccount account = username != null? accountMap.get( username ) : current;
		if( account == null ) {
			throw new IllegalArgumentException( "No account exists for username: " + username );
		}
		// A non-admin may read only the account whose username equals their own.
		if( !current.isAdmin() && !account.getUsername().equals( current.getUsername() )) {
			throw new SecurityException( "Only an admin user or the actual user can call this function" );
		}
		// The map holds the API key encrypted; the returned object is a new copy carrying the
		// decrypted key, or null when none is stored.
		return account.toBuilder()
			.apiKey( account.getApiKey() != null? crypto.decrypt( account.getApiKey() ) : null )
			.build();
	}
		
	@Override
	@GET
	@Path( "/list" )
	@Produces( MediaType.APPLICATION_JSON )
	@ApiRequest(
		id = "list-users", 
		tags = "User API", 
		summary = "Lists all user accounts (requires admin rights)",
		responses = {
			@ApiResponse( code = 200, schema = "UserAccountArray", desc = "The list of all user accounts" ), 
			@ApiResponse( code = 403, schema = "string", desc = "If calling user does not have admin rights" )
		}
	)	
	public List<UserAccount> selectAll(){
		// Builds a new sorted list from the map's values using UserAccount's natural ordering.
		return withAdmin( () -> {
			return accountMap.values().stream()
				.sorted()
				.collect( Collectors.toList() );
		});		
	}
	
	@Override
	@PUT
	@Path( "/save" )
	@Consumes( MediaType.APPLICATION_JSON )
	@Produces( MediaType.APPLICATION_JSON )
	@ApiRequest(
		id = "put-users", 
		tags = "User API", 
		summary = "Adds or updates user account details (requires admin rights)",
		params = @ApiParam( name = "accounts", in = "body", schema = "UserAccountArray", desc = "The array of user accounts to add or update" ),
		responses = {
			@ApiResponse( code = 200, schema = "UserAccountArray", desc = "The list of all user accounts affected" ), 
			@ApiResponse( code = 403, schema = "string", desc = "If calling user does not have admin rights" ) 
		}
	)
	public Set<UserAccount> putAll( Set<UserAccount> accounts ) {
		// A non-admin may submit at most one account; a set of two is refused before anything is
		// written.
		UserAccount current = accountMap.get( User.getCurrentUser().getUsername() );
		if( !current.isAdmin() && accounts.size() > 1 ) {
			throw new ForbiddenException( "Only admin users can perform this operation" );
		}
		// Admin path: every submitted account is merged against the map, written in one batch
		// through the insert SQL, then added to the map.
		if( current.isAdmin() ) {
			String sql =  DatabaseUtils.loadSql( "/sql/insert/user-account.sql" );
			String insertSql = String.format( sql, schema );
			// For example, with alice already stored and bob new, alice keeps her stored password
			// and API key ciphertexts, while bob's supplied values are encrypted before writing.
			Set<UserAccount> merged = merge( accounts.stream() ).collect( Collectors.toSet() );
			database.insert( UserAccount.class )
				.sql( insertSql )
				.apply( merged );
			accountMap.putAll( Identity.toMap( merged ));
			return merged;
		}		
		// Non-admin path with exactly one account; an empty set makes iterator().next() throw
		// NoSuchElementException.
		UserAccount account = accounts.iterator().next();
		if( !account.getUsername().equals( current.getUsername() )) {
			throw new ForbiddenException( "Only owner can change their own account details" );
		}
		// Password, API key and admin flag are copied from the caller's current record, so an
		// owner can change only the other fields.
		return Collections.singleton( save( account.toBuilder()
			.password( current.getPassword() )
			.apiKey( current.getApiKey() )
			.admin( current.isAdmin() )
			.build()));
	}

	@Override
	@PUT
	@Path( "/delete" )
	@Consumes( MediaType.APPLICATION_JSON )
	@Produces( MediaType.APPLICATION_JSON )
	@ApiRequest(
		id = "delete-user", 
		tags = "User API", 
		summary = "Marks a user account as deleted (requires admin rights)",
		params = @ApiParam( name = "username", in = "query", schema = "string", desc = "The username of account to mark as deleted" ),
		responses = {
			@ApiResponse( code = 200, schema = "UserAccount", desc = "The account details affected" ),
			@ApiResponse( code = 403, schema = "string", desc = "If calling user does not have admin rights" )
		}
	)
	public UserAccount delete( @QueryParam("username") String username ){
		// The delete template takes the schema twice and is run through the insert API with the
		// account as its parameters; the whole map is then reloaded so it reflects whatever that
		// SQL did to the row.
		return withAdmin( () -> {
			UserAccount account = accountMap.get( username );
			if( account == null ) {
				throw new IllegalArgumentException( "No account exists for " + username );
			}
			String sql = DatabaseUtils.loadSql( "/sql/delete/user-account.sql" );
			String deleteSql = String.format( sql, schema, schema );				
			database.insert( UserAccount.class )
				.sql( deleteSql )
				.apply( account );
			accountMap = reload();
			return account;
		});		
	}
	
	@POST
	@Path( "/reset/password" )
	@Produces( MediaType.TEXT_PLAIN )
	@ApiRequest(
		id = "reset-password",
		tags = "User API",
		summary = "Resets a user password given username (requires admin rights)",
		params = @ApiParam( name = "username", in = "query", schema = "string", desc = "The username of user to reset password for" ),
		responses = {
			@ApiResponse( code = 200, schema = "string", desc = "The newly reset password", type = "text/plain" ),
			@ApiResponse( code = 403, schema = "string", desc = "If calling user does not have admin rights" )
		}
	)
	public String resetPassword( @QueryParam("username") String username ) {
		// The username and account checks run before withAdmin, so they throw
		// IllegalArgumentException whichever user calls.
		UserAccount account = accountMap.get( username );
		if( username == null ) {
			throw new IllegalArgumentException( "A username must be provided" );
		}
		if( account == null ) {
			throw new IllegalArgumentException( "No account exists for user: " + username );
		}
		return withAdmin( () -> {
			String newPassword = new String( Secret.random( 20 ).getValue() );
			// The stored value is the encrypted SHA-256 hash of the generated password; the plain
			// password is returned to the caller once.
			String hash = Crypto.sha256( newPassword );
			this.save( account.toBuilder().password( crypto.encrypt( hash )).build() );
			return newPassword;
		});
	}
	
	@POST
	@Path( "/reset/api-key" )
	@Produces( MediaType.TEXT_PLAIN )
	@ApiRequest(
		id = "reset-api-key",
		tags = "User API",
		summary = "Resets a user's API key given username (requires admin rights)",
		params = @ApiParam( name = "username", in = "query", schema = "string", desc = "The username of user to reset API key for" ),
		responses = {
			@ApiResponse( code = 200, schema = "string", desc = "The newly reset API key", type = "text/plain" ),
			@ApiResponse( code = 403, schema = "string", desc = "If calling user does not have admin rights" )
		}
	)
	public String resetApiKey( @QueryParam("username") String username ) {
		UserAccount account = accountMap.get( username );
		if( username == null ) {
			throw new IllegalArgumentException( "A username must be provided" );
		}
		if( account == null ) {
			throw new IllegalArgumentException( "No account exists for user: " + username );
		}
		return withAdmin( () -> {
			// A random UUID string becomes the key, stored encrypted and returned in plain text
			// once.
			String newApiKey = UUID.randomUUID().toString();
			this.save( account.toBuilder().apiKey( crypto.encrypt( newApiKey )).build() );
			return newApiKey;
		});
	}
	
	@Override
	@POST
	@Path( "/password" )
	@Consumes( MediaType.APPLICATION_JSON )
	@Produces( MediaType.APPLICATION_JSON )
	@ApiRequest(
		id = "change-password",
		tags = "User API",
		summary = "Changes the password for the calling user",
		params = {
			@ApiParam( name = "old", in = "query", schema = "string", desc = "The old / current password for user" ),
			@ApiParam( name = "new", in = "query", schema = "string", desc = "The new password for user" )
		},
		responses = {
			@ApiResponse( code = 200, schema = "UserAccount", desc = "The account details affected" ),
			@ApiResponse( code = 400, schema = "string", desc = "If old password does not match current password" ),
			@ApiResponse( code = 400, schema = "string", desc = "If new password is not of sufficient complexity" )
		}
	)
	public UserAccount changePassword( @QueryParam("old") String oldPassword, @QueryParam("new") String newPassword ) {
		// Acts only on the calling thread's user; no username parameter is taken.
		String username = User.getCurrentUser().getUsername();
		UserAccount account = accountMap.get( username );
		if( account == null ) {
			throw new IllegalArgumentException( "No account exists for user: " + username  );
		}
		// The stored password is decrypted and compared as a plain string with the supplied old
		// password.
		String clearText = crypto.decrypt(account.getPassword() );
		if( !clearText.equals( oldPassword )) {
			throw new IllegalArgumentException( "The old password does not match current record"  );
		}
		// The new password is encrypted as given, without hashing, and saved, which also updates
		// the map entry.
		String cipherText = crypto.encrypt( newPassword );
		UserAccount record = account.toBuilder()
			.password( cipherText )
			.build();
		return this.save( record );
	}
	
// ----------------------------------------------------------------------------------------------------------------
// Private methods
// ----------------------------------------------------------------------------------------------------------------
	
	private UserAccount save( UserAccount account ) {
		// Uses the same insert template as putAll, then replaces the map entry so reads see the
		// change before the next reload.
		String username = account.getUsername();
		String insertSql = String.format( DatabaseUtils.loadSql( "/sql/insert/user-account.sql" ), schema );
		database.insert( UserAccount.class )
			.sql( insertSql )
			.apply( account );
		accountMap.put( username, account );
		return account;
	}
	
	// Any failure, including the SecurityException and ForbiddenException thrown here and any
	// exception from the callable, is rethrown wrapped in a RuntimeException with the same
	// message.
	private <T> T withAdmin( Callable<T> callable ) {
		try {
			User user = User.getCurrentUser();
			UserAccount account = accountMap.get( user.getUsername() );
			if( account == null ) {
				throw new SecurityException( "No account for username: " +  user.getUsername() );
			}
			if( !account.isAdmin() ) {
				throw new ForbiddenException( "Only admin users can perform this action" );
			} 
			return callable.call();
		} catch( Exception ex ) {
			throw new RuntimeException( ex.getMessage(), ex );
		}		
	}

	// Builds a new map rather than filling the current one, so callers swap the reference and
	// readers never see a half-filled map.
	private Map<String,UserAccount> reload() {
		log.info( "Refreshing user accounts..." );
		String sql =  DatabaseUtils.loadSql( "/sql/select/user-accounts.sql" );
		String selectSql = String.format( sql, schema, schema );
		return database.select( Map.class )
			.sql( selectSql )
			.apply( rs -> {
				HashMap<String,UserAccount> result = new HashMap<>();
				DatabaseMapping.Mapper<UserAccount> mapper = new UserAccount.Mapping().select();
				while( rs.next() ) {
					UserAccount account = mapper.map( rs );
					String username = account.getUsername();
					// If two rows share a username, the later row replaces the earlier one.
					result.put( username, account );
				}
				return result;
			});
	}
	
	// The stream is lazy: accountMap is read when the caller collects it, not when merge is
	// called.
	private Stream<UserAccount> merge( Stream<UserAccount> updates ) {
		return updates
			.map( update -> {
				String username = update.getUsername();
				UserAccount existing = accountMap.get( username );
				if( existing == null ) {
					return update.toBuilder()
						.apiKey( update.getApiKey() != null? crypto.encrypt( update.getApiKey() ) : null )
						.password( update.getPassword() != null? crypto.encrypt( update.getPassword() ) : null )
						.build();
				}
				return update.toBuilder()
					.password( existing.getPassword() )
					.apiKey( existing.getApiKey() )
					.build();				
			});				
	}
	
// ----------------------------------------------------------------------------------------------------------------
// Inner classes
// ----------------------------------------------------------------------------------------------------------------
	
	private class Authenticator implements HttpAuthenticator {	
		
		@Override
		public void add( HttpAuthToken token ) {
			// Inserts one row per token into the schema's auth_token table, binding the five
			// columns in the order listed.
			String sql =  "INSERT INTO %s.auth_token (username, token_key, token_value, remote_ip, create_utc) VALUES (?,?,?,?,?)";
			database.insert( HttpAuthToken.class )
				.sql( String.format( sql, schema ))
				.apply( token );			
		}
		@Override
		public Stream<HttpAuthToken> getTokens() {
			String sql =  "SELECT * FROM %s.auth_token";
			return database.select( HttpAuthToken.class )
				.sql( String.format( sql, schema ))
				.list()
				.stream();
		}
		@Override
		public void verify( String username, String apiKey ) throws SecurityException {
			UserAccount account = accountMap.get( username );
			if( account == null ) {
				throw new SecurityException( "Invalid username and/or API key " + username );
			}
			String cipherText = account.getApiKey();
			if( cipherText == null ) {
				throw new SecurityException( "No API key setup for " + username );
			}					
			String clearText = crypto.decrypt( cipherText );				
			boolean matched = clearText.equals( apiKey );			
			if( !matched ) {
				throw new SecurityException( "Invalid username and/or API key " + username  ); 
			}			
		}		
		@Override			
		public void verify( String username, char[] password ) throws SecurityException {
			UserAccount account = accountMap.get( username );
			if( account == null ) {
				throw new SecurityException( "Invalid username and/or password" );
			}
			String cipherText = account.getPassword();
			if( cipherText == null ) {
				throw new SecurityException( "No password setup for " + username );
			}					
			String clearText = crypto.decrypt( cipherText );				
			boolean matched = clearText.equals( new String( password ));			
			if( !matched ) {
				throw new SecurityException( "Invalid username and/or password" ); 
			}
		}	
	}	
}
