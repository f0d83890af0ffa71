package test.com.top_logic.perf.db;

import com.top_logic.basic.StringServices;
import com.top_logic.basic.TLID;
import com.top_logic.basic.config.InstantiationContext;
import com.top_logic.basic.config.SimpleInstantiationContext;
import com.top_logic.dob.attr.MOPrimitive;
import com.top_logic.knowledge.service.KnowledgeBaseException;
import com.top_logic.perf.DimensionalException;
import com.top_logic.perf.db.DBStorage;
import com.top_logic.perf.db.IdentifiedValFlagDescTuple;
import com.top_logic.perf.db.StorageTuple;
import com.top_logic.perf.db.ValFlagDescTuple;

import java.sql.SQLException;
import java.util.Random;

import junit.framework.Test;

import test.com.top_logic.perf.TLPerfSetup;

/**
 * Test case for {@link DBStorage}.
 */
public class TestValFlagDescTuple extends AbstractStorageTestCase {

	/**
	 * Simple {@link DBStorage} that uses a single key and a double value with flag and
	 * description.
	 */
	public static class TestValFlagDescStorage extends DBStorage {

		/** Keys used to identify objects in the {@link DBStorage}. */
		public static final DBStorage.Config.Column[] KEY_COLUMNS = new DBStorage.Config.Column[] {
			createStringColumn("key") 
		};
		
		/** Value columns of the {@link DBStorage}. */
		public static final DBStorage.Config.Column[] VALUE_COLUMNS = new DBStorage.Config.Column[] {
			createDefaultDoubleValueColumn(),
			createColumn("flag", MOPrimitive.BYTE), 
			createColumn("description", MOPrimitive.STRING) 
		};
		
		/** Type of the value column of the {@link DBStorage}. */
		public static final Class<Double> VALUE_COLUMN_TYPE = Double.class;

		/**
		 * Create a {@link TestValFlagDescStorage}.
		 */
		public TestValFlagDescStorage(InstantiationContext context, DBStorage.Config config) throws SQLException {
			super(context, config);
		}

		/**
		 * Create a {@link TestValFlagDescStorage} for given table name and run mode
		 */
		static TestValFlagDescStorage create(String tableName, boolean isFixed) throws SQLException  {
			// Reads the type of the enclosing DBStorageConfigSetup, so this is only callable
			// inside it; this is how one test class covers all four variants.
			boolean isVersioned = TLPerfSetup.isVersionedStorage();
			boolean hasAutoId = TLPerfSetup.isAutoIdStorage();
			return new TestValFlagDescStorage(
				SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY, 
				config(TestValFlagDescStorage.class, 
					"default", // config name
					tableName, // table name
					KEY_COLUMNS, // key columns
					VALUE_COLUMNS, // value columns 
					VALUE_COLUMN_TYPE, // value column type
					isFixed, // fixed
					isVersioned, // versioned
					hasAutoId // has identity
				)
			);
		}

		/**
		 * Prepare an empty {@link TestValFlagDescStorage}.
		 */
		static TestValFlagDescStorage prepareStorage(long uniqueStableSeed) throws SQLException {
			Random rand = new Random(uniqueStableSeed);
			// The fixed seed gives the same 10-character suffix on every run, so the table name is
			// reproducible yet unlikely to clash with other tables.
			String tableName = 
				TestDBStorage.class.getSimpleName() + '_' + StringServices.getRandomString(rand, 10);
			TestValFlagDescStorage storage = create(tableName, false);
		 	// Drops any table left behind by an aborted run and recreates it empty.
		 	reset(storage);
			return storage;
		}

		@Override
		protected StorageTuple createValueTuple(TLID identifier) {
			// A null identifier gives a plain tuple; any other identifier gives an identified one.
			return identifier == null ? new ValFlagDescTuple() : new IdentifiedValFlagDescTuple(identifier);
		}
		
	}
	
	private TestValFlagDescStorage _storage;

	/**
	 * Create a {@link TestValFlagDescTuple}.
	 */
	public TestValFlagDescTuple(String name) {
		super(name);
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Runs per test method inside the storage-type setup, so the storage is built with the
		// type of the current run.
		_storage = TestValFlagDescStorage.prepareStorage(368421365L);
	}

	@Override
	protected void tearDown() throws Exception {
		// Dropping after each test gives the next test, which reuses the same table name, an empty
		// table.
		_storage.dropTable();
		super.tearDown();
	}

	/** Check whether a serialized storage equals the loaded value */
	public void testEqualityDescription() throws DimensionalException, KnowledgeBaseException {
		assertStoreLoadEquality(null, new ValFlagDescTuple(15.0, "description"));
		assertStoreLoadEquality("Ticket #13762: Store/Load null description.", new ValFlagDescTuple(15.0, null));
		// Null and empty descriptions must both round-trip; testHashCode shows the two tuples
		// compare equal.
		assertStoreLoadEquality("Ticket #13762: Store/Load empty description.", new ValFlagDescTuple(15.0, ""));

	}

	/**
	 * Checks that a {@link ValFlagDescTuple} with ever smaller {@link Double} values is loaded
	 * from the database without rounding errors.
	 */
	public void testRoundingError() throws DimensionalException, KnowledgeBaseException {
		double d = 1.0d;
		double minimalDouble = 1e-130d;
		// d takes the values 0.1, 0.01, and so on while still above 1e-130, about 129 round trips
		// in one test.
		while ((d = d / 10) > minimalDouble) {
			assertStoreLoadEquality(null, new ValFlagDescTuple(d, "description"));
		}
	}

	/**
	 * Test that `null` and "" descriptions are <em>equal</em> and must have the same hashcode.
	 */
	public void testHashCode() {
		ValFlagDescTuple nullDescription = new ValFlagDescTuple(15.0d, null);
		ValFlagDescTuple emptyDescription = new ValFlagDescTuple(15.0d, "");

		// Comparing hash codes only proves something if the two tuples are equal.
		assertEquals("Test makes only sense with equal objects.", nullDescription, emptyDescription);
		assertEquals("Equal objects with different hash codes.", nullDescription.hashCode(), emptyDescription.hashCode());
	}

	/** Does a store and load to check for value equality (and results in no exceptions). */
	private void assertStoreLoadEquality(String message, ValFlagDescTuple value)
			throws DimensionalException, KnowledgeBaseException {
		begin(_storage);
		try {
			// Every call writes the same key, so repeated calls in one test overwrite the earlier
			// value.
			_storage.setValueAt(new String[] { "key1" }, value);
			StorageTuple loadedTuple = _storage.getTuple(new String[] { "key1" });

			// The first check reads inside the open transaction; the second, after the commit,
			// reads the persisted value.
			assertEquals(message, value, loadedTuple);
		} finally {
			// Committing in finally closes the transaction even when the assertion fails, before
			// the next begin replaces it.
			commit();
		}
		StorageTuple loadedAfterCommitTuple = _storage.getTuple(new String[] { "key1" });

		assertEquals(message, value, loadedAfterCommitTuple);
	}

	/** Create a test suite for this test case. */
	public static Test suite() {
		return TLPerfSetup.createTLPerfSetup(TestValFlagDescTuple.class);
	}
}
