/*
 * Stand-in for the framework's SQL dialect, here H2's.
 */
package com.top_logic.basic.sql;

/**
 * The SQL dialect of a database.
 */
public class DBHelper {

	/**
	 * Reference to the column of the given name, quoted so that keywords and case are kept.
	 */
	public String columnRef(String columnName) {
		return '"' + columnName + '"';
	}

	/**
	 * The largest number of values in one SQL IN list.
	 */
	public int getMaxSetSize() {
		return 500;
	}

	/**
	 * The statement refreshing the statistics of the given table.
	 */
	public String analyzeTable(String tableName) {
		return "ANALYZE TABLE " + tableName;
	}

}
