package com.top_logic.perf.excep;

import com.top_logic.perf.DimensionalException;

/**
 * Thrown on any change to a storage whose dimensions are fixed.
 */
public class FixedDimensionException extends DimensionalException {

	/**
	 * Creates a {@link FixedDimensionException} with the given message.
	 */
	public FixedDimensionException(String message) {
		// Only the message is passed on, and no cause is kept.
		super(message);
	}

}
