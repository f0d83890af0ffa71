/*
 * Stand-in for the framework's user context; there are no users here, so every computation runs
 * as the system.
 */
package com.top_logic.util;

import com.top_logic.basic.util.Computation;

/**
 * The context computations run in.
 */
public class TLContext {

	/**
	 * Runs the given computation as the system, for the given caller.
	 */
	public static <T> T inSystemContext(Class<?> caller, Computation<T> computation) {
		return computation.run();
	}

}
