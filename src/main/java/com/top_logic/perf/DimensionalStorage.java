package com.top_logic.perf;

import com.top_logic.base.time.TimeRangeIterator;

/**
 * Values stored under coordinate vectors, one coordinate per dimension.
 * 
 * <p>
 * A vector that holds {@link #ALL} at some positions stands for every coordinate of these
 * dimensions; <code>null</code> is an ordinary coordinate.
 * </p>
 */
public interface DimensionalStorage {

	/**
	 * Marker for "every coordinate" at a position of a vector.
	 */
	Object ALL = new Object() {
		// A fresh anonymous object, so it equals no coordinate, null included; toString only
		// serves messages.
		@Override
		public String toString() {
			return "ALL";
		}
	};

	/**
	 * The number of dimensions of this storage.
	 */
	int getNumDimensions();

	/**
	 * The range of the dimension at the first {@link #ALL} position of the given vector, or
	 * <code>null</code> when that dimension has none.
	 * 
	 * @throws DimensionFault
	 *         When the vector holds no {@link #ALL}.
	 */
	TimeRangeIterator getTimeRangeIterator(Object[] vector);

	/**
	 * Removes every entry matching the given vector.
	 * 
	 * @return The number of entries removed.
	 */
	int clear(Object[] vector) throws DimensionalException;

	/**
	 * Copies the entries matching the source vector to the target vector, whose {@link #ALL}
	 * positions must be those of the source.
	 * 
	 * @return The number of entries copied.
	 */
	int copy(Object[] source, Object[] target) throws DimensionalException;

	/**
	 * Moves the entries matching the source vector to the target vector, see
	 * {@link #copy(Object[], Object[])}.
	 * 
	 * @return The number of entries moved.
	 */
	int move(Object[] source, Object[] target) throws DimensionalException;

}
