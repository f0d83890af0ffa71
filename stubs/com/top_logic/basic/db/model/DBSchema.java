/*
 * Stand-in for the framework's database model: a schema.
 */
package com.top_logic.basic.db.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Declaration of a set of tables.
 */
public class DBSchema {

	private final List<DBTable> _tables = new ArrayList<>();

	/**
	 * The tables of the schema, to add to.
	 */
	public List<DBTable> getTables() {
		return _tables;
	}

}
