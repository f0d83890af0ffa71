/*
 * Stand-in for the framework's time range iterator.
 */
package com.top_logic.base.time;

import java.util.Date;

/**
 * Steps through a range of time, one unit at a time.
 */
public interface TimeRangeIterator {

	/**
	 * Moves to the next unit of the range.
	 * 
	 * @return The start of that unit, or <code>null</code> past the end of the range.
	 */
	Date next();

	/**
	 * The current unit as text; texts sort in time order.
	 */
	String formatCurrent();

	/**
	 * Goes back before the start, so that {@link #next()} yields the first unit.
	 */
	void reset();

}
