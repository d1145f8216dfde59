/*
 * Converts user accounts between three forms: the Lombok-built value object, JSON through Gson's
 * serializer and deserializer hooks, and JDBC rows and statement parameters through a database
 * mapping. Every conversion path lowercases the username, while the builder and constructor keep
 * whatever case they are given. Identity, equality, hashing and ordering all rest on the username
 * alone, so two accounts with different names or emails but the same username count as equal.
 */
package com.d3x.core.account;

import com.d3x.core.db.DatabaseMapping;
import com.d3x.core.json.Json;
import com.d3x.core.util.Identity;
import com.d3x.core.util.Option;
import com.d3x.core.util.User;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Lombok;
import lombok.NonNull;

@Getter
@AllArgsConstructor
@EqualsAndHashCode(of = "username")
@Builder(toBuilder = true)
public class UserAccount implements Comparable<UserAccount>, Identity<String> {
    @NonNull
    private String username;
    private String password;
    @NonNull
    private String firstName, lastName, email;
    /**
     * A missing phone is held as an empty Option rather than null, and the JSON and SQL paths turn
     * it back into null.
     */
    @NonNull
    private Option<String> phone;
    @NonNull
    private ZoneId zoneId;
    private boolean admin;
    private String apiKey;

    @Override
    public String getId(){
        return username;
    }

    @Override
    public int compareTo(UserAccount other){
        // Ordering is case-sensitive String order on the username; a null argument yields 1,
        // placing this account after null.
        return other == null ? 1 : username.compareTo(other.username);
    }

    /**
     * Used to serialize UserAccount to json.
     */
    public static class Serializer implements JsonSerializer<UserAccount> {
        @Override
        public JsonElement serialize(UserAccount src, Type typeOfSrc, JsonSerializationContext context) {
            // A null account becomes JSON null rather than an empty object, matching the
            // deserializer, which returns null for JSON null.
            return src == null ? JsonNull.INSTANCE : Json.object(object -> {
                object.addProperty("username", src.username.toLowerCase());
                object.addProperty("password", src.password);
                object.addProperty("firstName", src.firstName);
                object.addProperty("lastName", src.lastName);
                object.addProperty("email", src.email);
                object.addProperty("phone", src.phone.orNull());
                // The zone is written by its id, e.g. "America/New_York", which ZoneId.of in the
                // deserializer parses back.
                object.addProperty("timeZone", src.zoneId.getId());
                object.addProperty("admin", src.admin);
                object.addProperty("apiKey", src.apiKey);
            });
        }
    }

    /**
     * Used to deserialize json to UserAccount.
     */
    public static class Deserializer implements JsonDeserializer<UserAccount> {
        @Override
        public UserAccount deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
            // Both a missing element and an explicit JSON null yield null instead of an account.
            if (json == null || json.equals(JsonNull.INSTANCE)) {
                return null;
            }
            JsonObject object = json.getAsJsonObject();
            UserAccountBuilder builder = UserAccount.builder();

            // user names are kept in lower case.
            builder.username(Json.getStringOrFail(object, "username").toLowerCase());
            // Unlike the username, names and email, the password, phone and apiKey are read as
            // optional values, so absent keys leave them null or empty.
            builder.password(Json.getString(object, "password").orNull());
            builder.firstName(Json.getStringOrFail(object, "firstName"));
            builder.lastName(Json.getStringOrFail(object, "lastName"));
            builder.email(Json.getStringOrFail(object, "email"));
            builder.phone(Json.getString(object, "phone"));
            // ZoneId.of throws DateTimeException for an id it does not recognise, and that
            // exception propagates out of deserialize.
            builder.zoneId(ZoneId.of(Json.getStringOrFail(object, "timeZone")));
            // A missing admin flag means a non-admin account.
            builder.admin(Json.getBoolean(object, "admin").orElse(false));
            builder.apiKey(Json.getString(object, "apiKey").orNull());
            return builder.build();
        }
    }

    /**
     * interface implementation that maps a ResultSet (row) into a Java Object, mapping fields to POJO properties and
     * binding Java Objects to JDBC Statements for INSERT and DELETE.
     */
    public static class Mapping implements DatabaseMapping<UserAccount> {

        /**
         * Returns the type this mapping handles.
         */
        @Override
        public Class<UserAccount> type() {
            return UserAccount.class;
        }

        /**
         * Returns a new SQL Mapper Lambda used for the {@link java.sql.PreparedStatement#executeQuery()}.
         *
         * NOTE: Converts {@link java.sql.ResultSet} to {@link UserAccount}
         */
        public Mapper<UserAccount> select() {
            // Each row must carry username, password, first_name, last_name, email, phone,
            // time_zone, admin and api_key columns; a null username throws on toLowerCase.
            return row -> {
                try {
                    return UserAccount.builder()
                        .username(row.getString("username").toLowerCase())
                        .password(row.getString("password"))
                        .firstName(row.getString("first_name"))
                        .lastName(row.getString("last_name"))
                        .email(row.getString("email"))
                        .phone(Option.of(row.getString("phone")))
                        .zoneId(ZoneId.of(row.getString("time_zone")))
                        .admin(row.getBoolean("admin"))
                        .apiKey(row.getString("api_key"))
                        .build();
                } catch (Throwable ex) {
                    // sneakyThrow rethrows any caught exception, checked ones included, without
                    // wrapping, so callers see the original SQLException or NullPointerException.
                    throw Lombok.sneakyThrow(ex);
                }
            };
        }

        /**
         * Returns a new SQL Binder Lambda used for the {@link java.sql.PreparedStatement#execute()}
         *
         * NOTE: Converts {@link UserAccount} to {@link PreparedStatement}
         */
        public Binder<UserAccount> insert(){
            // The GMT calendar is created once per call to insert and reused by every invocation
            // of the returned binder, so timestamps are stored in GMT regardless of the JVM
            // default zone.
            Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            // Parameter positions must match the column order of the INSERT statement this binder
            // is used with: username first, password sixth, creator tenth and creation time
            // eleventh.
            return (entity, stmt) -> {
                stmt.setString(1, entity.username.toLowerCase());
                stmt.setString(2, entity.firstName);
                stmt.setString(3, entity.lastName);
                stmt.setString(4, entity.email);
                stmt.setString(5, entity.phone.orNull());
                stmt.setString(6, entity.password);
                stmt.setString(7, entity.zoneId.getId());
                stmt.setBoolean(8, entity.admin);
                stmt.setString(9, entity.apiKey);
                // The creator is the current user when one is present, otherwise the account's own
                // username, so an account inserted with no current user records itself as its
                // creator.
                stmt.setString(10, User.current().map(User::getUsername).orElse(entity.username));
                stmt.setTimestamp(11, new Timestamp(System.currentTimeMillis()), gmt);
            };
        }

        /**
         * Returns a new SQL Binder Lambda used for the {@link java.sql.PreparedStatement#execute()}
         *
         * NOTE: Converts {@link UserAccount} to {@link PreparedStatement}
         */
        public Binder<UserAccount> delete(){
            // The DELETE statement takes the lowercased username as its only parameter, matching
            // how insert stores names.
            return (entity, stmt) -> {
                stmt.setString(1, entity.username.toLowerCase());
            };
        }
    }
}
