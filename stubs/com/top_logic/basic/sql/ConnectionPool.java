/*
 * Stand-in for the framework's connection pool: one connection to an in-memory H2 database.
 */
package com.top_logic.basic.sql;

import java.sql.Connection;

/**
 * Access to a database.
 */
public class ConnectionPool {

	private final Connection _connection;

	private final DBHelper _dialect = new DBHelper();

	ConnectionPool(Connection connection) {
		_connection = connection;
	}

	/**
	 * The connection of this pool; changes are committed explicitly.
	 */
	public Connection getConnection() {
		return _connection;
	}

	/**
	 * The SQL dialect of the database.
	 */
	public DBHelper getSQLDialect() {
		return _dialect;
	}

}
