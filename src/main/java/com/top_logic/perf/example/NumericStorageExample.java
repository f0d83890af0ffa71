/*
 * Builds a numeric storage over two string dimensions, region and month, creates its table in pool
 * default, writes three values in one transaction, then prints every stored entry and two sums.
 * The table has to exist before the first write, and the writes lie between beginTransaction and
 * commit.
 */
package com.top_logic.perf.example;

import static com.top_logic.perf.DimensionalStorage.ALL;

import com.top_logic.basic.config.SimpleInstantiationContext;
import com.top_logic.basic.db.model.DBSchema;
import com.top_logic.basic.db.model.util.DBSchemaUtils;
import com.top_logic.basic.sql.ConnectionPoolRegistry;
import com.top_logic.knowledge.service.KnowledgeBase;
import com.top_logic.knowledge.service.PersistencyLayer;
import com.top_logic.knowledge.service.Revision;
import com.top_logic.knowledge.service.Transaction;
import com.top_logic.perf.db.AbstractStorageEntry;
import com.top_logic.perf.db.DBNumericStorage;
import com.top_logic.perf.db.DBStorage;
import com.top_logic.perf.db.StorageTuple;

/**
 * The module used as a library: stores a few numbers by region and month, reads them back and
 * sums them.
 */
public class NumericStorageExample {

	/**
	 * Runs the example on the in-memory database of pool <code>default</code>.
	 */
	public static void main(String[] args) throws Exception {
		DBStorage.Config.Column[] dimensions =
			{ DBStorage.createStringColumn("region"), DBStorage.createStringColumn("month") };
		DBNumericStorage storage = new DBNumericStorage(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,
			DBStorage.configDoubleValue(DBNumericStorage.class, "default", "SALES", dimensions,
				DBStorage.createSingleDoubleValueColumn(), false, true, true));

		DBSchema schema = DBSchemaUtils.newDBSchema();
		// The table declaration comes from the storage's own configured table setup, so the
		// created table matches what the storage reads and writes.
		schema.getTables().add(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY
			.getInstance(storage.getConfig().getTableSetup()).createTableDeclaration());
		DBSchemaUtils.createTables(ConnectionPoolRegistry.getConnectionPool("default"), schema);

		KnowledgeBase kb = PersistencyLayer.getKnowledgeBase();
		Transaction tx = kb.beginTransaction();
		// Called after the transaction opens and before any setValue, with the same knowledge
		// base.
		storage.begin(kb);
		storage.setValue(new Object[] { "north", "2026-01" }, 12.5);
		storage.setValue(new Object[] { "north", "2026-02" }, 7.25);
		storage.setValue(new Object[] { "south", "2026-01" }, 3.0);
		tx.commit();

		// ALL in both positions leaves no dimension fixed.
		for (StorageTuple tuple : storage.getTuplesFor(new Object[] { ALL, ALL }, Revision.CURRENT, null,
			new int[] { 0, 1 })) {
			AbstractStorageEntry entry = (AbstractStorageEntry) tuple;
			System.out.println(entry.get(0) + " " + entry.get(1) + ": " + entry.get(entry.size() + 1));
		}
		// Only the region is fixed here: of the three values written, north covers 12.5 and 7.25,
		// while south's 3.0 counts only in the next sum.
		System.out.println("sum of north: " + storage.sum(new Object[] { "north", ALL }));
		System.out.println("sum of all: " + storage.sum(new Object[] { ALL, ALL }));
	}

}
