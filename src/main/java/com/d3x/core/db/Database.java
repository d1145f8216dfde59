/*
 * Runs SQL over JDBC and converts entities with a DatabaseMapping chosen by their class. register
 * fills a class-keyed map. insert and select return builders that take their SQL and then apply
 * it. Each apply opens and closes its own connection from the URL, so nothing is held between
 * calls. Mappings are looked up when a call runs, so registration must happen first.
 */
package com.d3x.core.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NonNull;

/**
 * Runs SQL over JDBC, binding and mapping entities with their registered DatabaseMapping.
 */
public class Database {

	private final String url;
	/**
	 * Keyed by the mapping's own type(); registering a second mapping for the same class replaces
	 * the first.
	 */
	private final Map<Class<?>,DatabaseMapping<?>> mappings = new ConcurrentHashMap<>();

	public Database( @NonNull String url ) {
		this.url = url;
	}

	public Database register( DatabaseMapping<?> mapping ) {
		mappings.put( mapping.type(), mapping );
		return this;
	}

	/**
	 * Opens a new DriverManager connection on every call; the caller must close it.
	 */
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection( url );
	}

	public <T> Insert<T> insert( Class<T> type ) {
		return new Insert<>( type );
	}

	public <T> Select<T> select( Class<T> type ) {
		return new Select<>( type );
	}

	@SuppressWarnings("unchecked")
	private <T> DatabaseMapping<T> mapping( Class<T> type ) {
		// An unregistered class fails with IllegalStateException before any connection is opened.
		DatabaseMapping<T> mapping = (DatabaseMapping<T>)mappings.get( type );
		if( mapping == null ) {
			throw new IllegalStateException( "No database mapping registered for " + type.getName() );
		}
		return mapping;
	}

	public interface Handler<R> {
		R apply( ResultSet rs ) throws SQLException;
	}

	public class Insert<T> {

		private final Class<T> type;
		private String sql;

		private Insert( Class<T> type ) {
			this.type = type;
		}

		public Insert<T> sql( String sql ) {
			this.sql = sql;
			return this;
		}

		public void apply( T entity ) {
			apply( Collections.singleton( entity ));
		}

		/**
		 * Binds and executes each entity, all in one transaction.
		 */
		public void apply( Collection<T> entities ) {
			// One binder is reused for every entity, rebinding the parameters on the same prepared
			// statement.
			DatabaseMapping.Binder<T> binder = mapping( type ).insert();
			try( Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement( sql )) {
				// With auto-commit off, a failure on the third of five entities also undoes the
				// first two. An empty collection commits nothing.
				conn.setAutoCommit( false );
				try {
					for( T entity : entities ) {
						binder.bind( entity, stmt );
						stmt.executeUpdate();
					}
					conn.commit();
				} catch( SQLException ex ) {
					conn.rollback();
					throw ex;
				}
			} catch( SQLException ex ) {
				// Failed statements and a failed rollback both end here, wrapped with the SQL text
				// for the error message.
				throw new RuntimeException( "Failed to execute " + sql, ex );
			}
		}
	}

	public class Select<T> {

		private final Class<T> type;
		private String sql;

		private Select( Class<T> type ) {
			this.type = type;
		}

		public Select<T> sql( String sql ) {
			this.sql = sql;
			return this;
		}

		public <R> R apply( Handler<R> handler ) {
			// The statement runs with no parameters bound, so the SQL must be complete. The
			// handler must finish reading before the result set closes on return.
			try( Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement( sql ); ResultSet rs = stmt.executeQuery() ) {
				return handler.apply( rs );
			} catch( SQLException ex ) {
				throw new RuntimeException( "Failed to execute " + sql, ex );
			}
		}

		/**
		 * Maps rows in result order and returns an empty list when no row matches.
		 */
		public List<T> list() {
			DatabaseMapping.Mapper<T> mapper = mapping( type ).select();
			return apply( rs -> {
				List<T> result = new ArrayList<>();
				while( rs.next() ) {
					result.add( mapper.map( rs ));
				}
				return result;
			});
		}
	}
}
