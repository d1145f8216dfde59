/*
 * Wraps a value that may be null, where null always means absent and every empty Option is one
 * shared instance.
 */
package com.d3x.core.util;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A value that may be absent.
 */
public class Option<T> {

	static private final Option<?> EMPTY = new Option<>( null );

	private final T value;

	private Option( T value ) {
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public static <T> Option<T> empty() {
		return (Option<T>)EMPTY;
	}

	public static <T> Option<T> of( T value ) {
		// of(null) returns the shared empty instance, never a new Option holding null.
		return value == null? empty() : new Option<>( value );
	}

	public <R> Option<R> map( Function<? super T,? extends R> mapper ) {
		// A mapper that returns null also gives empty, since its result goes through of.
		return value == null? empty() : Option.of( mapper.apply( value ));
	}

	public void ifPresent( Consumer<? super T> consumer ) {
		if( value != null ) {
			consumer.accept( value );
		}
	}

	public T orNull() {
		return value;
	}

	public T orElse( T other ) {
		return value == null? other : value;
	}
}
