/*
 * Holds one issued login token as an immutable value that rejects null fields. Its Mapping reads
 * tokens from rows by column name and binds them to insert parameters by position.
 */
package com.d3x.core.http.server;

import com.d3x.core.db.DatabaseMapping;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

import lombok.NonNull;
import lombok.Value;

/**
 * A login token issued to a user at a remote address.
 */
@Value
public class HttpAuthToken {

	@NonNull String username;
	@NonNull String tokenKey;
	@NonNull String tokenValue;
	@NonNull String remoteIp;
	@NonNull Instant createTime;

	static public class Mapping implements DatabaseMapping<HttpAuthToken> {

		@Override
		public Class<HttpAuthToken> type() {
			return HttpAuthToken.class;
		}

		@Override
		public Mapper<HttpAuthToken> select() {
			// Reading with a GMT calendar keeps create_utc in UTC whatever the JVM's default time
			// zone.
			Calendar gmt = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ));
			return row -> new HttpAuthToken(
				row.getString( "username" ),
				row.getString( "token_key" ),
				row.getString( "token_value" ),
				row.getString( "remote_ip" ),
				row.getTimestamp( "create_utc", gmt ).toInstant()
			);
		}

		@Override
		public Binder<HttpAuthToken> insert() {
			Calendar gmt = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ));
			return ( token, stmt ) -> {
				// Positions 1 to 5 must match the placeholder order of the insert SQL used with
				// this binder.
				stmt.setString( 1, token.username );
				stmt.setString( 2, token.tokenKey );
				stmt.setString( 3, token.tokenValue );
				stmt.setString( 4, token.remoteIp );
				stmt.setTimestamp( 5, Timestamp.from( token.createTime ), gmt );
			};
		}
	}
}
