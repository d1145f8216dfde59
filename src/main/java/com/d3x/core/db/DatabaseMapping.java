package com.d3x.core.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps an entity type to and from JDBC rows.
 */
public interface DatabaseMapping<T> {

	Class<T> type();

	/**
	 * The mapper reads only the current row, and the caller moves the result set.
	 */
	Mapper<T> select();

	Binder<T> insert();

	/**
	 * Maps the current row of a ResultSet to an entity.
	 */
	interface Mapper<T> {
		T map( ResultSet row ) throws SQLException;
	}

	/**
	 * Binds an entity to the parameters of a statement.
	 */
	interface Binder<T> {
		/**
		 * Parameters go by index in the SQL's order. The statement is reused for each entity, so
		 * every parameter must be set each time.
		 */
		void bind( T entity, PreparedStatement stmt ) throws SQLException;
	}
}
