package com.top_logic.perf.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Factory of {@link DBRowMatcher}s.
 */
public class RowMatcherFactory {

	private static final DBRowMatcher ANYTHING = (columnRef, params, maxSetSize) -> null;

	/**
	 * Matcher accepting every row.
	 */
	public static DBRowMatcher getAnythingMatcher() {
		return ANYTHING;
	}

	/**
	 * Matcher accepting the rows whose column holds one of the given values; a <code>null</code>
	 * member accepts <code>null</code>. A list longer than the dialect allows is split.
	 */
	public static DBRowMatcher newInMatcher(Collection<?> values) {
		return (columnRef, params, maxSetSize) -> {
			List<String> parts = new ArrayList<>();
			List<Object> members = new ArrayList<>(values);
			if (members.removeIf(Objects::isNull)) {
				parts.add(columnRef + " IS NULL");
			}
			// Splits the values into IN lists of at most maxSetSize placeholders: 5 values with
			// maxSetSize 2 give three IN lists of 2, 2 and 1. maxSetSize must be positive, or this
			// loop does not end.
			for (int start = 0; start < members.size(); start += maxSetSize) {
				List<Object> chunk = members.subList(start, Math.min(members.size(), start + maxSetSize));
				parts.add(columnRef + " IN (" + String.join(", ", Collections.nCopies(chunk.size(), "?")) + ')');
				params.addAll(chunk);
			}
			// An empty collection gives 1=0, which matches no row, instead of an empty IN list.
			return parts.isEmpty() ? "1=0" : '(' + String.join(" OR ", parts) + ')';
		};
	}

	/**
	 * Matcher accepting the rows whose column lies between the given values, both included.
	 */
	public static DBRowMatcher newRangeMatcher(Object from, Object to) {
		return (columnRef, params, maxSetSize) -> {
			params.add(from);
			params.add(to);
			return columnRef + " >= ? AND " + columnRef + " <= ?";
		};
	}

}
