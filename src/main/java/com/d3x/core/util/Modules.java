package com.d3x.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared instances of a program, looked up by type.
 */
public class Modules {

	private final Map<Class<?>,Object> modules = new ConcurrentHashMap<>();

	/**
	 * There is one instance per exact type, and a later registration replaces the earlier one.
	 */
	public <T> Modules register( Class<T> type, T instance ) {
		modules.put( type, instance );
		return this;
	}

	public <T> Option<T> get( Class<T> type ) {
		// Lookup is by exact class, not by supertype, and an absent type gives empty.
		return Option.of( type.cast( modules.get( type )));
	}
}
