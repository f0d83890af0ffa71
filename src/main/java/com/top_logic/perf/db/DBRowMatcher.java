package com.top_logic.perf.db;

import java.util.List;

/**
 * Condition on one column of a {@link DBStorage}'s table.
 */
public interface DBRowMatcher {

	/**
	 * The SQL condition on the given column, or <code>null</code> for none.
	 * 
	 * @param params
	 *        Receives the values of the condition's parameters, in order.
	 * @param maxSetSize
	 *        The largest number of values in one IN list.
	 */
	String condition(String columnRef, List<Object> params, int maxSetSize);

}
