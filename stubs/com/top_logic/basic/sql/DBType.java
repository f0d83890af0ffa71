/*
 * Stand-in for the framework's database column types.
 */
package com.top_logic.basic.sql;

/**
 * Type of a database column.
 */
public enum DBType {

	/** Text of limited size. */
	STRING("VARCHAR", true),

	/** 32 bit integer. */
	INT("INTEGER", false),

	/** 64 bit integer. */
	LONG("BIGINT", false),

	/** 8 bit integer. */
	BYTE("TINYINT", false),

	/** Double precision floating point number. */
	DOUBLE("DOUBLE PRECISION", false),

	/** Object identifier. */
	ID("BIGINT", false);

	private final String _sqlType;

	private final boolean _sized;

	DBType(String sqlType, boolean sized) {
		_sqlType = sqlType;
		_sized = sized;
	}

	/**
	 * The SQL type of a column of this type and the given size (0 for no size; ignored by types
	 * without size).
	 */
	public String sqlType(int size) {
		return _sized && size > 0 ? _sqlType + '(' + size + ')' : _sqlType;
	}

}
