package com.top_logic.perf.db;

import java.util.Objects;

/**
 * {@link StorageTuple} of a double value, a flag and a description.
 * 
 * <p>
 * A <code>null</code> description equals the empty one.
 * </p>
 */
public class ValFlagDescTuple implements StorageTuple {

	private double _value;

	private byte _flag;

	private String _description;

	/**
	 * Creates an empty {@link ValFlagDescTuple}, to be filled.
	 */
	public ValFlagDescTuple() {
		super();
	}

	/**
	 * Creates a {@link ValFlagDescTuple} with the given value and description and no flag.
	 */
	public ValFlagDescTuple(double value, String description) {
		_value = value;
		_description = description;
	}

	@Override
	public int size() {
		return 3;
	}

	@Override
	public Object get(int index) {
		switch (index) {
			case 0:
				return Double.valueOf(_value);
			case 1:
				return Byte.valueOf(_flag);
			case 2:
				return _description;
			default:
				throw new IndexOutOfBoundsException(index);
		}
	}

	@Override
	public void set(int index, Object value) {
		switch (index) {
			case 0:
				_value = ((Number) value).doubleValue();
				break;
			case 1:
				// A null flag is stored as 0, the same as no flag, while a null value at index 0
				// throws NullPointerException.
				_flag = value == null ? 0 : ((Number) value).byteValue();
				break;
			case 2:
				_description = (String) value;
				break;
			default:
				throw new IndexOutOfBoundsException(index);
		}
	}

	/**
	 * Maps null to the empty description so that equals and hashCode both treat them as the same.
	 */
	private String description() {
		return _description == null ? "" : _description;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ValFlagDescTuple)) {
			return false;
		}
		ValFlagDescTuple tuple = (ValFlagDescTuple) other;
		// Double.compare treats NaN as equal to itself and tells 0.0 from -0.0, which agrees with
		// hashCode over the boxed value.
		return Double.compare(_value, tuple._value) == 0 && _flag == tuple._flag
			&& description().equals(tuple.description());
	}

	@Override
	public int hashCode() {
		return Objects.hash(_value, _flag, description());
	}

	@Override
	public String toString() {
		return "(" + _value + ", " + _flag + ", " + _description + ")";
	}

}
