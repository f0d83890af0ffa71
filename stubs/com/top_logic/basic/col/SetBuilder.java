/*
 * Stand-in for the framework's set builder.
 */
package com.top_logic.basic.col;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds a set, <code>null</code> allowed as member.
 */
public class SetBuilder<T> {

	private final Set<T> _set = new HashSet<>();

	/**
	 * Adds the given member.
	 */
	public SetBuilder<T> add(T member) {
		_set.add(member);
		return this;
	}

	/**
	 * The set built.
	 */
	public Set<T> toSet() {
		return _set;
	}

}
