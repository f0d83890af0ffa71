/*
 * Stand-in for the framework's database model: a table.
 */
package com.top_logic.basic.db.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Declaration of a table.
 */
public class DBTable {

	private final String _name;

	private final List<DBColumn> _columns = new ArrayList<>();

	/**
	 * Creates a {@link DBTable} of the given name without columns.
	 */
	public DBTable(String name) {
		_name = name;
	}

	/**
	 * The name of the table.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * The columns of the table, to add to.
	 */
	public List<DBColumn> getColumns() {
		return _columns;
	}

}
