package com.d3x.core.util;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * An entity that is identified by a key.
 */
public interface Identity<K> {

	K getId();

	/**
	 * Returns the items keyed by their id.
	 */
	static <K,V extends Identity<K>> Map<K,V> toMap( Collection<V> items ) {
		// A duplicate id throws IllegalStateException. The map has no defined order.
		return items.stream().collect( Collectors.toMap( Identity::getId, Function.identity() ));
	}
}
