/*
 * Stand-in for the framework's computation.
 */
package com.top_logic.basic.util;

/**
 * Computation run in a context.
 */
public interface Computation<T> {

	/**
	 * Runs the computation.
	 */
	T run();

}
