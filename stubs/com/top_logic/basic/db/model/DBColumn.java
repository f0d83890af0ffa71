/*
 * Stand-in for the framework's database model: a column.
 */
package com.top_logic.basic.db.model;

import com.top_logic.basic.sql.DBHelper;
import com.top_logic.basic.sql.DBType;

/**
 * Declaration of a table column.
 */
public class DBColumn {

	final String _name;

	final DBType _type;

	final int _size;

	final boolean _mandatory;

	/**
	 * Creates a {@link DBColumn}.
	 * 
	 * @param size
	 *        The size of the type, 0 for none.
	 * @param mandatory
	 *        Whether the column must not be <code>null</code>.
	 */
	public DBColumn(String name, DBType type, int size, boolean mandatory) {
		_name = name;
		_type = type;
		_size = size;
		_mandatory = mandatory;
	}

	/**
	 * The SQL declaring this column, with its name quoted by the given dialect.
	 */
	public String declaration(DBHelper dialect) {
		return dialect.columnRef(_name) + ' ' + _type.sqlType(_size) + (_mandatory ? " NOT NULL" : "");
	}

}
