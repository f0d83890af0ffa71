/*
 * Stand-in for the framework's primitive attribute types.
 */
package com.top_logic.dob.attr;

import com.top_logic.basic.sql.DBType;

/**
 * Primitive type of an attribute, with its Java class and database type.
 */
public enum MOPrimitive {

	/** Text. */
	STRING(String.class, DBType.STRING),

	/** 32 bit integer. */
	INTEGER(Integer.class, DBType.INT),

	/** Double precision number. */
	DOUBLE(Double.class, DBType.DOUBLE),

	/** 8 bit integer. */
	BYTE(Byte.class, DBType.BYTE);

	private final Class<?> _instanceClass;

	private final DBType _dbType;

	MOPrimitive(Class<?> instanceClass, DBType dbType) {
		_instanceClass = instanceClass;
		_dbType = dbType;
	}

	/**
	 * The Java class of values of this type.
	 */
	public Class<?> getInstanceClass() {
		return _instanceClass;
	}

	/**
	 * The database type of columns of this type.
	 */
	public DBType getDBType() {
		return _dbType;
	}

}
