package com.top_logic.perf;

/**
 * Checked failure of a change to a {@link DimensionalStorage}.
 */
public class DimensionalException extends Exception {

	/**
	 * Creates a {@link DimensionalException} with the given message.
	 */
	public DimensionalException(String message) {
		// Checked, unlike DimensionFault, so callers of the changing methods must handle it.
		super(message);
	}

}
