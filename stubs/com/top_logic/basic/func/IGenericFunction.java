/*
 * Stand-in for the framework's generic function.
 */
package com.top_logic.basic.func;

/**
 * Function of any number of arguments.
 */
public interface IGenericFunction<T> {

	/**
	 * The result for the given arguments.
	 */
	T invoke(Object... args);

}
