package com.top_logic.perf;

import static com.top_logic.perf.DimensionalStorage.ALL;

import java.util.Arrays;
import java.util.Objects;

/**
 * Helpers for the coordinate vectors of a {@link DimensionalStorage}.
 */
public class DimUtil {

	/**
	 * Marker at the position after the keys of a storage entry, in front of the stored value.
	 */
	public static final Object STORAGE_VALUE = new Object() {
		// Readable in messages and Arrays.toString output; it is only ever compared by identity.
		@Override
		public String toString() {
			return "STORAGE_VALUE";
		}
	};

	/**
	 * The index of the first {@link DimensionalStorage#ALL} in the given vector.
	 * 
	 * @throws DimensionFault
	 *         When the vector holds no {@link DimensionalStorage#ALL}.
	 */
	public static int nullPos(Object[] vector) {
		// Compares by identity, so only the ALL instance counts, never an equal object or null.
		for (int i = 0; i < vector.length; i++) {
			if (vector[i] == ALL) {
				return i;
			}
		}
		throw new DimensionFault("No ALL in vector " + Arrays.toString(vector));
	}

	/**
	 * The number of {@link DimensionalStorage#ALL} entries in the given vector.
	 */
	public static int nullCount(Object[] vector) {
		int result = 0;
		for (Object coordinate : vector) {
			if (coordinate == ALL) {
				result++;
			}
		}
		return result;
	}

	/**
	 * The open positions of the given vector, ascending, or <code>null</code> for an empty
	 * vector.
	 * 
	 * <p>
	 * A position is open when it holds {@link DimensionalStorage#ALL}, or <code>null</code> in a
	 * vector of coordinate lists, where <code>null</code> means no restriction.
	 * </p>
	 */
	public static int[] orderIndex(Object[] vector) {
		// Two empty vectors both give null, which Arrays.equals in checkSameShape treats as the
		// same shape.
		if (vector.length == 0) {
			return null;
		}
		int[] result = new int[vector.length];
		int count = 0;
		for (int i = 0; i < vector.length; i++) {
			// The instanceof test looks at the array's runtime type, so null counts as open only
			// in an Object[][]; in a plain vector null stays an ordinary coordinate. Example:
			// {ALL, "x", ALL} gives {0, 2}.
			if (vector[i] == ALL || (vector[i] == null && vector instanceof Object[][])) {
				result[count++] = i;
			}
		}
		return Arrays.copyOf(result, count);
	}

	/**
	 * A vector of the given length holding {@link DimensionalStorage#ALL} everywhere.
	 */
	public static Object[] newAllVector(int length) {
		Object[] result = new Object[length];
		Arrays.fill(result, ALL);
		return result;
	}

	/**
	 * The given value, which must not be <code>null</code>.
	 */
	public static <T> T nonNull(T value) {
		return Objects.requireNonNull(value);
	}

}
