/*
 * Stand-in for the framework's database column types.
 */
package com.top_logic.basic.sql;

/**
 * Type of a database column.
 */
public enum DBType {

	/** Text of limited size. */
	STRING("VARCHAR"),

	/** 32 bit integer. */
	INT("INTEGER"),

	/** 64 bit integer. */
	LONG("BIGINT"),

	/** 8 bit integer. */
	BYTE("TINYINT"),

	/** Double precision floating point number. */
	DOUBLE("DOUBLE PRECISION"),

	/** Object identifier. */
	ID("BIGINT");

	private final String _sqlType;

	DBType(String sqlType) {
		_sqlType = sqlType;
	}

	/**
	 * The SQL type of a column of this type and the given size (0 for no size).
	 */
	public String sqlType(int size) {
		return size > 0 ? _sqlType + '(' + size + ')' : _sqlType;
	}

}
