/*
 * Stand-in for the framework's object identifier.
 */
package com.top_logic.basic;

/**
 * Identifier of an object, ordered by its number.
 */
public final class TLID implements Comparable<TLID> {

	private final long _number;

	/**
	 * Creates the {@link TLID} with the given number.
	 */
	public TLID(long number) {
		_number = number;
	}

	/**
	 * The number of this identifier, which orders identifiers in the database as in Java.
	 */
	public long longValue() {
		return _number;
	}

	@Override
	public int compareTo(TLID other) {
		return Long.compare(_number, other._number);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TLID && ((TLID) other)._number == _number;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(_number);
	}

	@Override
	public String toString() {
		return "ID" + _number;
	}

}
