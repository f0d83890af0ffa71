package com.top_logic.perf;

/**
 * Unchecked failure of a {@link DimensionalStorage}: a vector that does not fit, or a failing
 * database.
 */
public class DimensionFault extends RuntimeException {

	/**
	 * Creates a {@link DimensionFault} with the given message.
	 */
	public DimensionFault(String message) {
		super(message);
	}

	/**
	 * Creates a {@link DimensionFault} with the given message and cause.
	 */
	public DimensionFault(String message, Throwable cause) {
		// Carries the SQLException of a failing statement as cause.
		super(message, cause);
	}

}
