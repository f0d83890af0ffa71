/*
 * Stand-in for the framework's registry of connection pools.
 */
package com.top_logic.basic.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The connection pools by name; each is an in-memory H2 database of that name.
 */
public class ConnectionPoolRegistry {

	private static final Map<String, ConnectionPool> POOLS = new HashMap<>();

	/**
	 * The pool of the given name.
	 */
	public static synchronized ConnectionPool getConnectionPool(String name) throws SQLException {
		ConnectionPool pool = POOLS.get(name);
		if (pool == null) {
			Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
			connection.setAutoCommit(false);
			pool = new ConnectionPool(connection);
			POOLS.put(name, pool);
		}
		return pool;
	}

}
