/*
 * Stand-in for the framework's schema utilities.
 */
package com.top_logic.basic.db.model.util;

import com.top_logic.basic.db.model.DBColumn;
import com.top_logic.basic.db.model.DBSchema;
import com.top_logic.basic.db.model.DBTable;
import com.top_logic.basic.sql.ConnectionPool;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates schemas and their tables.
 */
public class DBSchemaUtils {

	/**
	 * A new schema without tables.
	 */
	public static DBSchema newDBSchema() {
		return new DBSchema();
	}

	/**
	 * Creates the tables of the given schema in the database of the given pool.
	 */
	public static void createTables(ConnectionPool pool, DBSchema schema) throws SQLException {
		try (Statement statement = pool.getConnection().createStatement()) {
			for (DBTable table : schema.getTables()) {
				List<String> columns = new ArrayList<>();
				for (DBColumn column : table.getColumns()) {
					columns.add(column.declaration(pool.getSQLDialect()));
				}
				statement.execute("CREATE TABLE " + table.getName() + " (" + String.join(", ", columns) + ")");
			}
		}
		pool.getConnection().commit();
	}

}
