package com.top_logic.perf.db;

import java.util.Arrays;

/**
 * {@link StorageTuple} holding its values in an array.
 */
public class DefaultStorageTuple implements StorageTuple {

	private final boolean _single;

	private final Object[] _values;

	/**
	 * Creates a {@link DefaultStorageTuple}.
	 * 
	 * @param single
	 *        Whether the tuple stands for its one value: as the value of a storage entry it is then
	 *        given as that value, not as tuple.
	 * @param size
	 *        The number of values.
	 */
	public DefaultStorageTuple(boolean single, int size) {
		_single = single;
		// The length is fixed for the tuple's life; get and set with an index outside 0 to size -
		// 1 throw ArrayIndexOutOfBoundsException.
		_values = new Object[size];
	}

	/**
	 * Whether this tuple stands for its one value.
	 */
	public boolean isSingle() {
		return _single;
	}

	@Override
	public int size() {
		return _values.length;
	}

	@Override
	public Object get(int index) {
		return _values[index];
	}

	@Override
	public void set(int index, Object value) {
		_values[index] = value;
	}

	@Override
	public String toString() {
		// Prints only the values, so the single flag does not show.
		return Arrays.toString(_values);
	}

}
