/*
 * Exercises a database-backed multi-dimensional storage from end to end. Each test builds a
 * storage over its own table, with string, ID or integer key columns and one value column. It
 * writes cells inside a knowledge base transaction, then reads them back in one or more ways: by
 * exact coordinate, by wildcard slices, as ordered tuples, as min/max coordinates, as change
 * revisions or as SQL aggregates. Direct writes keep one order: begin a knowledge base
 * transaction, call begin on the storage with that knowledge base as commit handler, set values,
 * then commit. In versioned runs, chosen by the shared setup, tests also read values at older
 * commit revisions. Several tests seed a Random with a fixed value so that a second pass can
 * replay the same draws and predict every stored value.
 */
package test.com.top_logic.perf.db;

import static com.top_logic.basic.StringServices.getRandomString;
import static com.top_logic.perf.DimUtil.STORAGE_VALUE;
import static com.top_logic.perf.DimUtil.newAllVector;
import static com.top_logic.perf.DimUtil.nonNull;
import static com.top_logic.perf.DimUtil.orderIndex;
import static com.top_logic.perf.DimensionalStorage.ALL;
import static com.top_logic.perf.db.DBStorage.NO_ORDER_BY;
import static com.top_logic.perf.db.DBStorage.PLAN_ACTUAL_DIM;
import static com.top_logic.perf.db.DBStorage.config;
import static com.top_logic.perf.db.DBStorage.createColumn;
import static com.top_logic.perf.db.DBStorage.createIdColumn;
import static com.top_logic.perf.db.DBStorage.createStringColumn;
import static com.top_logic.perf.db.RowMatcherFactory.newInMatcher;
import static test.com.top_logic.perf.TLPerfSetup.isAutoIdStorage;
import static test.com.top_logic.perf.TLPerfSetup.isVersionedStorage;

import com.top_logic.base.time.DayRange;
import com.top_logic.basic.DummyIDFactory;
import com.top_logic.basic.StringServices;
import com.top_logic.basic.TLID;
import com.top_logic.basic.col.TupleFactory;
import com.top_logic.basic.config.InstantiationContext;
import com.top_logic.basic.config.SimpleInstantiationContext;
import com.top_logic.basic.time.CalendarUtil;
import com.top_logic.dob.attr.MOPrimitive;
import com.top_logic.dob.sql.SQLH;
import com.top_logic.knowledge.service.CommitHandler;
import com.top_logic.knowledge.service.HistoryUtils;
import com.top_logic.knowledge.service.KnowledgeBase;
import com.top_logic.knowledge.service.KnowledgeBaseException;
import com.top_logic.knowledge.service.KnowledgeBaseFactory;
import com.top_logic.knowledge.service.Revision;
import com.top_logic.knowledge.service.Transaction;
import com.top_logic.perf.DimUtil;
import com.top_logic.perf.DimensionFault;
import com.top_logic.perf.DimensionalException;
import com.top_logic.perf.DimensionalStorage;
import com.top_logic.perf.db.AbstractStorageEntry;
import com.top_logic.perf.db.DBRowMatcher;
import com.top_logic.perf.db.DBStorage;
import com.top_logic.perf.db.DBStorage.Config.Column;
import com.top_logic.perf.db.DefaultStorageTuple;
import com.top_logic.perf.db.RowMatcherFactory;
import com.top_logic.perf.db.StorageTuple;
import com.top_logic.perf.excep.FixedDimensionException;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import junit.framework.Test;
import junit.framework.TestCase;

import test.com.top_logic.perf.TLPerfSetup;

/**
 * TestCase for {@link com.top_logic.perf.db.DBStorage}
 */
public class TestDBStorage extends AbstractStorageTestCase {

	/**
	 * Wildcard key for two-dimensional storages: ALL in both positions matches every cell.
	 */
	private static final Object[] ALL_KEY = {ALL, ALL};

	/** Create a new {@link TestDBStorage}. */
	public TestDBStorage(String name) {
		super(name);
	}

	/** Test the change revisions reported by a {@link DBStorage}. */
	public void testGetMinRevisions() throws SQLException, DimensionalException, KnowledgeBaseException {
		Column[] dims = {
			createStringColumn("A"),
			createStringColumn("B"),
		};
		// The flags here are not fixed, versioned and without auto id. They override the setup
		// flags, so revision queries work in every run.
		DBStorage storage = createDBStorage("ABStore", dims, Integer.class, false, true, false);
	 	reset(storage);

		Transaction tx1 = kb().beginTransaction();
		setValue(storage, Integer.valueOf(1), "a1", "b1");
		setValue(storage, Integer.valueOf(1), "a1", "b2");
		tx1.commit();
		Revision r1 = tx1.getCommitRevision();

		Transaction tx2 = kb().beginTransaction();
		setValue(storage, Integer.valueOf(2), "a2", "b2");
		tx2.commit();
		Revision r2 = tx2.getCommitRevision();

		Transaction tx3 = kb().beginTransaction();
		setValue(storage, Integer.valueOf(3), "a1", "b1");
		setValue(storage, Integer.valueOf(3), "a2", "b2");
		tx3.commit();
		Revision r3 = tx3.getCommitRevision();

		// getChangeRevisions reports, for each matching cell, the revision that wrote the value
		// visible at the asked revision. a1/b1 was last written in r3, so only r3 appears for the
		// current state.
		assertEquals(list(Long.valueOf(r3.getCommitNumber())),
			storage.getChangeRevisions(new Object[] { "a1", "b1" }));
		// As of r2 the r3 write does not exist yet, so a1/b1 shows the revision of its first
		// write, r1.
		assertEquals(list(Long.valueOf(r1.getCommitNumber())),
			storage.getChangeRevisions(new Object[] { "a1", "b1" }, r2));
		// ALL in the second position matches a1/b1 (last written in r3) and a1/b2 (written in r1).
		// The list holds r1 then r3, each once.
		assertEquals(list(Long.valueOf(r1.getCommitNumber()), Long.valueOf(r3.getCommitNumber())),
			storage.getChangeRevisions(new Object[] { "a1", ALL }, r3));
	}

	/**
	 * The caller must already have begun a transaction on kb(). The storage is joined to it by
	 * begin before each single-cell write.
	 */
	protected void setValue(DBStorage storage, Object value, String ... key) throws DimensionalException {
		storage.begin((CommitHandler) kb());
		storage.setValueAt(key, value);
	}

	/**
	 * Test {@link DBStorage#dropTable()}. Also check nothing weired
	 * happens when having a one dimensional storage.
	 */
	public void testCreateDrop() throws Exception {
	 	String dim0 = "dim";
	 	Column[] dims = {
	 		createIdColumn(dim0)
	 	};
	 	// One ID key column and a String value column, not fixed.
	 	DBStorage oneDim = createDBStorage("ONE_DIM", dims, String.class, false);
	 	reset(oneDim);

	 	assertEquals(1, oneDim.getNumDimensions());
	 	// A storage without a time dimension yields no time range iterator.
	 	assertNull(oneDim.getTimeRangeIterator(new Object[] {ALL}));
	 	assertEquals(new String[]{dim0}, oneDim.getDimensions());
	 	assertNull(oneDim.getStorageUnit());

	 	assertTrue(oneDim.isSupported(String.class));
	 	// Only the configured value type is supported; the test class itself is not.
	 	assertFalse(oneDim.isSupported(getClass()));

	 	// The second drop hits an already dropped table. It must not throw, or the test fails.
	 	oneDim.dropTable();
	 	oneDim.dropTable();
	}

	/**
	 * Create a {@link DayRange} ranging from today to today + <code>days</code>.
	 */
    protected DayRange createDayRange(int days) {
		DayRange theRange = new DayRange();
		Calendar cal = CalendarUtil.createCalendar(Locale.US);
		// Start of the range is the current instant.
		Date today = cal.getTime();
		// The end lies `days` days later, so createDayRange(77) spans today to today plus 77 days.
		cal.add(Calendar.DAY_OF_YEAR, days);
		Date nextDay = cal.getTime();
		theRange.init(Locale.US, today, nextDay);
    	return theRange;
    }

	/**
	 * Test 2-dimensional slices of a {@link DBStorage}.
	 */
	public void test2DIMSlices() throws Exception {
        Column[] dims = {
        	createIdColumn("projectIdentifier"),
        	createStringColumn("days")
        };
		DBStorage twoDim = createDBStorage("TWO_DIM", dims, Integer.class, false);
		KnowledgeBase kbase = kb();
		// The IDs come back sorted, so the array order matches the storage's ordering on the ID
		// column, which the tuple-order checks below rely on.
		Object[] prjIds = createSixIds(kbase);
		assertSorted(Arrays.asList(prjIds));
		// The fixed seed lets the read pass replay the same ints by resetting the seed.
		Random rand = new Random(718046312823l);

		reset(twoDim);
		int count = 0;
		DayRange range = createDayRange(77);
		Object[] vector = new Object[2];

		// An array of null slices means no restriction in any dimension, so before any write the
		// empty table must report no values.
		assertFalse(twoDim.hasValuesFor(new Object[2][]));
		assertFalse(twoDim.hasValuesFor(new Object[2][]));

		startTime();
		Transaction tx = kbase.beginTransaction();
		twoDim.begin((CommitHandler) kbase);
		// The outer loop runs over six projects and the inner loop over every day of the range.
		// range.reset after each project restarts the days for the next one.
		for (int i = 0; i < prjIds.length; i++) {
			vector[0] = prjIds[i];
			while (null != range.next()) {
				vector[1] = range.formatCurrent();
				twoDim.setValueAt(vector, Integer.valueOf(rand.nextInt()));
				count++;
			}
			range.reset();
		}
		tx.commit();
		logTime("settting " + count + " Integers");
		assertTrue(twoDim.hasValuesFor(new Object[2][]));
		range.skip(22);
		TLID noProjectId = kbase.createID();
		// Each dimension gets a set of alternatives. The new ID and "NoSuchDay" never match, but
		// prjIds[2] and the day reached by skip(22) do, and one existing value per dimension is
		// enough.
		Object[][] coords = {{noProjectId, prjIds[2]}, {"NoSuchDay", range.formatCurrent()}};
		assertTrue(twoDim.hasValuesFor(coords));
		// A null slice leaves that dimension open, so only the project alternatives restrict the
		// search.
		assertTrue(twoDim.hasValuesFor(new Object[][] {{noProjectId, prjIds[2]}, null}));
		assertTrue(twoDim.hasValuesFor(new Object[][] {null, {"NoSuchDay", range.formatCurrent()}}));
		// The extra condition is raw SQL, so the value column named VALUE must be referenced with
		// the dialect's quoting.
		String defaultValueColumnRef = twoDim.getDbHelper().columnRef("VALUE");
		// Every stored int is greater than the lowest int, and none is greater than the highest.
		assertTrue(twoDim.hasValuesFor(coords, Revision.CURRENT, defaultValueColumnRef + " > " + Integer.MIN_VALUE));
		assertFalse(twoDim.hasValuesFor(coords, Revision.CURRENT, defaultValueColumnRef + " > " + Integer.MAX_VALUE));

		// Reseeding reproduces exactly the ints written above, in the same loop order.
		rand.setSeed(718046312823l);
		count = 0;
		range.reset();
		startTime();
		for (int i = 0; i < prjIds.length; i++) {
			vector[0] = prjIds[i];
			while (null != range.next()) {
				vector[1] = range.formatCurrent();
				Number val = (Number) twoDim.getValueAt(vector);
				int expected = rand.nextInt();
				int found = val.intValue();
				if (expected != found) {
					// For debugging
					val = (Number) twoDim.getValueAt(vector);
					fail(expected + "!=" + found + " val(" + val.getClass() + ")=" + val);
				}
				count++;
			}
			range.reset();
		}
		logTime("reading  " + count + " Integers (in Order)");
		count = 0;
		startTime();
		// This pass reads with days in the outer loop and projects in the inner loop. count ends
		// at the total number of cells, which the tuple queries below must also return.
		while (null != range.next()) {
			vector[1] = range.formatCurrent();
			for (int i = 0; i < prjIds.length; i++) {
				vector[0] = prjIds[i];
				Number val = (Number) twoDim.getValueAt(vector);
				assertNotNull(val);
				count++;
			}
		}
		logTime("reading  " + count + " Integers (switched Order)");

		startTime();
		// NO_ORDER_BY guarantees no order, so only the row count is checked.
		List<StorageTuple> tuples = twoDim.getTuplesFor(ALL_KEY, Revision.CURRENT, null, DBStorage.NO_ORDER_BY);
		logTime("reading  " + tuples.size() + " Tuples, no ORDER BY");
		assertEquals(count, tuples.size());

		startTime();
		// Order index {1, 0} sorts by day first, then by project, which is the nesting of the loop
		// below.
		tuples = twoDim.getTuplesFor(ALL_KEY, Revision.CURRENT, null, new int[] { 1, 0 });
		logTime("reading  " + tuples.size() + " Tuples, switched ORDER BY");
		assertEquals(count, tuples.size());

		int index = 0;
		range.reset();
		while (null != range.next()) {
			for (int i = 0; i < prjIds.length; i++) {
				TupleFactory.Tuple tuple = (TupleFactory.Tuple) tuples.get(index++);
				assertEquals(prjIds[i], tuple.get(0));
				assertEquals(range.formatCurrent(), tuple.get(1));
				// Each tuple holds the key coordinates, then the STORAGE_VALUE marker at index 2,
				// then the stored value.
				assertEquals(STORAGE_VALUE, tuple.get(2));
			}
		}

		startTime();
		vector = ALL_KEY;
		// orderIndex derives the default ordering from the key vector. The check below expects
		// project-major, then day order.
		tuples = twoDim.getTuplesFor(vector, Revision.CURRENT, null, DimUtil.orderIndex(vector));
		logTime("reading  " + tuples.size() + " Tuples, default ORDER BY");
		assertEquals(count, tuples.size());

		rand.setSeed(718046312823l);
		count = 0;
		range.reset();
		for (int i = 0; i < prjIds.length; i++) {
			while (null != range.next()) {
				TupleFactory.Tuple tuple = (TupleFactory.Tuple) tuples.get(count++);
				assertEquals(prjIds[i], tuple.get(0));
				assertEquals(range.formatCurrent(), tuple.get(1));
				assertEquals(STORAGE_VALUE, tuple.get(2));
				// With the seed reset, the values come back in write order, which proves the
				// default ordering equals the order of the insert loop.
				assertEquals(rand.nextInt(), ((Number) tuple.get(3)).intValue());
			}
			range.reset();
		}

		twoDim.dropTable();
	}

	/**
	 * Test a storage with a value column of type ID.
	 */
	public void testIdValueColumn() throws Exception {
		Column[] dims = {
			createStringColumn("x")
		};
		// The value column has ID type, so the stored values are TLIDs rather than numbers or
		// strings.
		DBStorage storage = createDBStorage("ID_VALUE", dims, TLID.class, false);
		reset(storage);

		KnowledgeBase kb = kb();
		// IDs stored as values.
		TLID id1 = kb.createID();
		TLID id2 = kb.createID();
		TLID id3 = kb.createID();

		Transaction tx1 = kb.beginTransaction();
		storage.begin((CommitHandler) kb);
		storage.setValueAt(new String[] { "a" }, id1);
		storage.setValueAt(new String[] { "b" }, id2);
		tx1.commit();

		assertEquals(id1, storage.getValueAt(new String[] { "a" }));
		assertEquals(id2, storage.getValueAt(new String[] { "b" }));

		Map<TupleFactory.Tuple, TLID> map1 = new HashMap<>();
		map1.put(TupleFactory.newTuple(new Object[] { "a" }), id1);
		map1.put(TupleFactory.newTuple(new Object[] { "b" }), id2);
		// With ALL in dimension 0, getSingleValuesFor maps each key tuple to the value in value
		// column 0.
		assertEquals(map1, storage.getSingleValuesFor(new Object[] { ALL }, 0));

		Transaction tx2 = kb.beginTransaction();
		storage.begin((CommitHandler) kb);
		// Both keys get the same ID. A value may repeat across cells.
		storage.setValueAt(new String[] { "a" }, id3);
		storage.setValueAt(new String[] { "b" }, id3);
		tx2.commit();

		assertEquals(id3, storage.getValueAt(new String[] { "a" }));
		assertEquals(id3, storage.getValueAt(new String[] { "b" }));

		Map<TupleFactory.Tuple, TLID> map2 = new HashMap<>();
		map2.put(TupleFactory.newTuple(new Object[] { "a" }), id3);
		map2.put(TupleFactory.newTuple(new Object[] { "b" }), id3);
		assertEquals(map2, storage.getSingleValuesFor(new Object[] { ALL }, 0));

		// Only versioned storage keeps the r1 values after the overwrite in tx2.
		if (isVersionedStorage()) {
			assertEquals(id1, storage.getValueAt(new String[] { "a" }, tx1.getCommitRevision()));
			assertEquals(id2, storage.getValueAt(new String[] { "b" }, tx1.getCommitRevision()));

			Map<TupleFactory.Tuple, TLID> map = new HashMap<>();
			map.put(TupleFactory.newTuple(new Object[] { "a" }), id1);
			map.put(TupleFactory.newTuple(new Object[] { "b" }), id2);
			assertEquals(map, storage.getSingleValuesFor(new Object[] { ALL }, 0, tx1.getCommitRevision()));
		}
	}

	/**
	 * {@link DBStorage} with a single entry referenced by {@link #KEY_COLUMN_NAMES two dimensions}.
	 */
	public static class LocalTestStorage extends DBStorage {

		/** Names of the dimensions used as primary key. */
		public static final String[] KEY_COLUMN_NAMES = { "columnAlpha", "columnBeta"};

		/** A key column for each name in {@link #KEY_COLUMN_NAMES}. */
		public static final Column[] KEY_COLUMNS = new Column[KEY_COLUMN_NAMES.length];

		static {
			// Static initialisers run in text order. KEY_COLUMNS is allocated above, and this loop
			// fills it before VALUE_COLUMNS is built.
			for (int i = 0; i < KEY_COLUMN_NAMES.length; i++) {
				KEY_COLUMNS[i] = createStringColumn(KEY_COLUMN_NAMES[i]);
			}
		}

		/** The value columns (one element). */
		public static final Column[] VALUE_COLUMNS = new Column[] {
			createDefaultDoubleValueColumn() };

		/** The type of {@link #VALUE_COLUMNS}. */
		public static final Class<Double> VALUE_COLUMN_TYPE = Double.class;

		/**
		 * Creates a {@link LocalTestStorage}.
		 */
		public LocalTestStorage(InstantiationContext context, Config config) throws SQLException {
			super(context, config);
		}

		/**
		 * Creates a {@link LocalTestStorage}.
		 * <p>
		 * <strong>Attention:</strong> The database table is not created nor populated. This is left
		 * to the calling test.
		 * </p>
		 * <p>
		 * <strong>Attention:</strong> The database table is not dropped. This is also left to the
		 * calling test.
		 * </p>
		 * 
		 * @param tableName
		 *        Value of the <code>tableName</code> property, for details see
		 *        {@link DBStorage#config(Class, String, String, Column[], Column[], Class, boolean, boolean, boolean)}
		 *        .
		 * @param isFixed
		 *        Value of the <code>isFixed</code> property, for details see
		 *        {@link DBStorage#config(Class, String, String, Column[], Column[], Class, boolean, boolean, boolean)}
		 *        .
		 */
		public static LocalTestStorage create(String tableName, boolean isFixed) throws SQLException {
			boolean isVersioned = isVersionedStorage();
			boolean hasAutoId = isAutoIdStorage();

			// The context fails immediately on configuration errors. The versioned and auto-id
			// flags come from the shared setup, as for the other storages.
			return new LocalTestStorage(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,
				config(LocalTestStorage.class,
				"default", tableName, KEY_COLUMNS, VALUE_COLUMNS, VALUE_COLUMN_TYPE, isFixed,
				isVersioned, hasAutoId));
		}

		/** Result of {@link #getSingletonValue(List)}, that is a double value. */
		public static double getSingletonValue(List<StorageTuple> tuples) {
			// Asserts exactly one row, then unwraps the value tuple stored in that row's entry.
			AbstractStorageEntry outerTuple = getSingletonOuterTuple(tuples);

			/* Inner value does not have a revision, it is the value at the source position set in
			 * super. */
			DefaultStorageTuple innerTuple = (DefaultStorageTuple) outerTuple.getStorageValue();
			// The value tuple must hold one entry: the single double value column.
			TestCase.assertEquals(1, innerTuple.size());

			// cast throws ClassCastException if the column delivered anything other than a Double.
			Double singletonValue = VALUE_COLUMN_TYPE.cast(innerTuple.get(0));
			return singletonValue.doubleValue();
		}

		/**
		 * A single timed position of result of {@link #getTuplesFor(Object[], int)}.
		 * 
		 * @param tuples
		 *        From {@link #getTuplesFor(Object[], int)} with each result having the same
		 *        {@link #KEY_COLUMN_NAMES dimensions}.
		 */
		public static AbstractStorageEntry getSingletonOuterTuple(List<StorageTuple> tuples) {
			// Fails the calling test unless the query returned exactly one row.
			TestCase.assertEquals(1, tuples.size());
			return (AbstractStorageEntry) tuples.get(0);
		}

		@Override
		protected final StorageTuple createKeyValueTuple(TLID identifier) {
			// Each row becomes an entry whose size is the key column count and whose value part is
			// a tuple sized to the value columns. The revision later read in
			// assertRevisionAndValue comes from this entry.
			return new AbstractStorageEntry() {

				@Override
				public String[] getTypes(int index) {
					// Type lookups are not supported on these entries; any caller that asks gets
					// an exception.
					throw new UnsupportedOperationException();
				}

				@Override
				public int size() {
					return KEY_COLUMNS.length;
				}

				@Override
				protected StorageTuple createValue() {
					return new DefaultStorageTuple(false, VALUE_COLUMNS.length);
				}
			};
		}

	}

	/**
	 * Test that calling
	 * {@link LocalTestStorage#getTuplesFor(Object[], Revision, String, int[])} with revision
	 * argument is possible.
	 */
	public void testGetTuplesForA_AbstractStorageEntry_SetRevision() throws Exception {
		// Revision queries need versioned storage. Other setups skip the test without failing.
		if (!isVersionedStorage()) {
			return;
		}

		// The seed gives this test its own stable table name, different from the one used by the B
		// variant.
		LocalTestStorage storage = prepareStorage(405L);
		try {
			double firstValue = 10d;
			commitToStorageSingletonPosition(storage, firstValue);
			assertGetTuplesForA(storage, firstValue, Revision.CURRENT);

			// Read right after the first commit, so this is that commit's revision.
			Revision firstRevision = HistoryUtils.getLastRevision();

			double secondValue = 20d;
			commitToStorageSingletonPosition(storage, secondValue);
			assertGetTuplesForA(storage, secondValue, Revision.CURRENT);
			// After the overwrite, the older revision must still return the first value.
			assertGetTuplesForA(storage, firstValue, firstRevision);
		} finally {
			// Clean up.
			storage.dropTable();
		}
	}

	private void assertGetTuplesForA(LocalTestStorage storage, double value, Revision revision) {
		// ALL_KEY with no extra condition and no ordering selects the single stored cell.
		List<StorageTuple> result = storage.getTuplesFor(ALL_KEY, revision, null, NO_ORDER_BY);
		assertRevisionAndValue(result, revision, value);
	}

	/**
	 * Test that calling
	 * {@link LocalTestStorage#getTuplesFor(Object[][], Revision, int[])} with
	 * revision argument is possible.
	 */
	public void testGetTuplesForB_AbstractStorageEntry_SetRevision() throws Exception {
		if (!isVersionedStorage()) {
			return;
		}

		LocalTestStorage storage = prepareStorage(440l);
		try {
			double firstValue = 10d;
			commitToStorageSingletonPosition(storage, firstValue);
			assertGetTuplesForB(storage, firstValue, Revision.CURRENT);

			Revision firstRevision = HistoryUtils.getLastRevision();

			double secondValue = 20d;
			commitToStorageSingletonPosition(storage, secondValue);
			assertGetTuplesForB(storage, secondValue, Revision.CURRENT);
			assertGetTuplesForB(storage, firstValue, firstRevision);
		} finally {
			// Clean up.
			storage.dropTable();
		}
	}

	private void assertGetTuplesForB(LocalTestStorage storage, double value, Revision revision) {
		// A null slice means no restriction, so both dimensions are open.
		Object[][] allEntries = {null, null};
		List<StorageTuple> result = storage.getTuplesFor(allEntries, revision, NO_ORDER_BY);
		assertRevisionAndValue(result, revision, value);
	}

	private void assertRevisionAndValue(List<StorageTuple> queryResult, Revision revision, double value) {
		// The row must report the revision that was asked for, compared with equals.
		assertEquals(revision, LocalTestStorage.getSingletonOuterTuple(queryResult).getRevision());
		// The tolerance is a thousandth of the expected value, for example 0.01 for 10.
		assertEquals(value, LocalTestStorage.getSingletonValue(queryResult), value / 1000d);
	}

	private LocalTestStorage prepareStorage(long uniqueStableSeed) throws SQLException {
		Random rand = new Random(uniqueStableSeed);

		// The name is the class name plus ten characters drawn from the seeded generator, so a
		// given seed yields the same name on every run.
		String tableName = TestDBStorage.class.getSimpleName() + "_" + getRandomString(rand, /* count = */10);
		LocalTestStorage storage = LocalTestStorage.create(tableName, false);
		reset(storage);
		return storage;
	}

	private void commitToStorageSingletonPosition(DBStorage storage, double value) throws DimensionalException, KnowledgeBaseException {
		KnowledgeBase knowledgeBase = kb();
		Transaction transaction = knowledgeBase.beginTransaction();
		storage.begin((CommitHandler) knowledgeBase);
		try {
			// Every call writes the same coordinate, so each commit replaces the previous value of
			// the one cell.
			Object[] coordinate = { "singletonPositionInAlpha", "singletonPositionInBeta" };
			storage.setValueAt(coordinate, Double.valueOf(value));
			transaction.commit();
		} finally {
			transaction.rollback();
		}
	}

	/**
	 * Test the identifiers of the entries of a 2-dimensional {@link DBStorage}.
	 */
	public void test2DIMIds() throws Exception {
        Column[] dims = {
        	createIdColumn("projectIdentifier"),
        	createStringColumn("days")
        };
		DBStorage twoDim = createDBStorage("TWO_DIM_ID", dims, Integer.class, false);
		KnowledgeBase kbase = kb();
		Object[] prjIds = createSixIds(kbase);
		assertSorted(Arrays.asList(prjIds));
		Random rand = new Random(718046312823l);

		reset(twoDim);
		int count = 0;
		DayRange range = createDayRange(77);
		Object[] vector = new Object[2];

		// Maps the string form of each coordinate to the identifier seen after the first write.
		// The key is a string because vector is reused and mutated.
		Map<Object, Object> theIds =  new HashMap<>();
		startTime();
		Transaction tx = kbase.beginTransaction();
		twoDim.begin((CommitHandler) kbase);
		for (int i = 0; i < prjIds.length; i++) {
			vector[0] = prjIds[i];
			while (null != range.next()) {
				vector[1] = range.formatCurrent();
				twoDim.setValueAt(vector, Integer.valueOf(rand.nextInt()));
				count++;
			}
			range.reset();
		}
		tx.commit();

		for (int i = 0; i < prjIds.length; i++) {
			vector[0] = prjIds[i];
			while (null != range.next()) {
				vector[1] = range.formatCurrent();
				Object identifier = twoDim.getIdentifier(vector);
				// Without auto identifiers the storage may return null, so non-null is only
				// required when it assigns identifiers itself.
				if (twoDim.hasAutoIdentifier()) {
					assertNotNull("Identifier is NULL after set.", identifier);
				}
				theIds.put(StringServices.toString(vector), identifier);
				count++;
			}
			range.reset();
		}

		// The second pass overwrites every cell with new ints, continuing the same random
		// sequence.
		tx = kbase.beginTransaction();
		twoDim.begin((CommitHandler) kbase);
		for (int i = 0; i < prjIds.length; i++) {
			vector[0] = prjIds[i];
			while (null != range.next()) {
				vector[1] = range.formatCurrent();
				twoDim.setValueAt(vector, Integer.valueOf(rand.nextInt()));
				count++;
			}
			range.reset();
		}
		tx.commit();

		for (int i = 0; i < prjIds.length; i++) {
			vector[0] = prjIds[i];
			while (null != range.next()) {
				vector[1] = range.formatCurrent();
				Object identifier = twoDim.getIdentifier(vector);
				// An update to an existing cell must keep that cell's identifier.
				assertEquals("Identifier not equal after update.", identifier, theIds.get(StringServices.toString(vector)));
				count++;
			}
			range.reset();
		}

		tx = kbase.beginTransaction();
		twoDim.begin((CommitHandler) kbase);
		for (int i = 0; i < prjIds.length; i++) {
			vector[0] = prjIds[i];
			while (null != range.next()) {
				vector[1] = range.formatCurrent();
				// Writing null removes each cell, so afterwards none of them has an identifier.
				twoDim.setValueAt(vector, null);
				count++;
			}
			range.reset();
		}
		tx.commit();

		for (int i = 0; i < prjIds.length; i++) {
			vector[0] = prjIds[i];
			while (null != range.next()) {
				vector[1] = range.formatCurrent();
				Object identifier = twoDim.getIdentifier(vector);
				assertNull(identifier);
				count++;
			}
			range.reset();
		}

		twoDim.dropTable();
	}

	/**
	 * Test 3-dimensional slices (with a final String dimension) of a {@link DBStorage}.
	 */
	public void test3DIMSlices() throws Exception {
        Column[] dims = {
        	createIdColumn("someId"),
        	createStringColumn("days"),
        	PLAN_ACTUAL_DIM
        };
		// The third dimension is the predefined plan/actual column, and values are Strings.
		DBStorage threeDim = createDBStorage("THREE_DIM", dims, String.class, false);
		KnowledgeBase kbase = kb();
		Object[] prjIds = createSixIds(kbase);

		reset(threeDim);
		int count = 0;
		DayRange range = createDayRange(30);
		Object[] vector = new Object[3];

		startTime();
		Transaction tx = kbase.beginTransaction();
		threeDim.begin((CommitHandler) kbase);
		for (int i = 0; i < prjIds.length; i++) {
			vector[0] = prjIds[i];
			while (null != range.next()) {
				vector[1] = nonNull(range.formatCurrent());
				vector[2] = "e";
				// Each cell stores the string form of its own coordinate, so reads can be checked
				// without remembering written values.
				threeDim.setValueAt(vector, StringServices.toString(vector));
				count++;
				vector[2] = "a";
				threeDim.setValueAt(vector, StringServices.toString(vector));
				count++;
			}
			range.reset();
		}
		tx.commit();
		logTime("settting " + count + "  Strings");
		threeDim.analyzeTable();
		range.reset();

		// Null leaves dimension 0 open. Dimension 1 is restricted to the first, third and fourth
		// days of the range.
		Object[][] vectors = {null, new Object[3]};
		range.next();
		vectors[1][0] = range.formatCurrent();
		range.next();range.next();
		vectors[1][1] = range.formatCurrent();
		range.next();
		vectors[1][2] = range.formatCurrent();
		// getCoords returns the distinct values of dimension 0 among rows matching the other
		// slices. Every project has data on those days, so all six IDs appear.
		List<Object> coords = threeDim.getCoords(vectors, 0, "");
		for (int i = 0; i < prjIds.length; i++) {
			assertTrue(coords.contains(prjIds[i]));
		}

		// Restricting projects to indexes 1, 3 and 4 still yields every day, since each project
		// has a row for each day.
		vectors = new Object[][] {new Object[3], null};
		vectors[0][0] = prjIds[1];
		vectors[0][1] = prjIds[3];
		vectors[0][2] = prjIds[4];
		coords = threeDim.getCoords(vectors, 1, "");
		range.reset();
		while (null != range.next()) {
			assertTrue(coords.contains(range.formatCurrent()));
		}

		// An empty slice array imposes no restriction, so dimension 2 yields both "a" and "e".
		vectors = new Object[0][];
		coords = threeDim.getCoords(vectors, 2, "");
		assertTrue(coords.contains("a"));
		assertTrue(coords.contains("e"));

		assertTrue(threeDim.hasValuesFor(new Object[] {ALL, ALL, "e"}));
		assertTrue(threeDim.hasValuesFor(new Object[] {ALL, ALL, "a"}));

		startTime();
		// "X" was never written in the third dimension, so no row matches.
		assertFalse(threeDim.hasValuesFor(new Object[] {ALL, ALL, "X"}));
		logTime("has-no-ValuesFor \"X\"");

		count = 0;
		startTime();
		for (int i = 0; i < prjIds.length; i++) {
			vector[0] = prjIds[i];
			range.reset();
			while (null != range.next()) {
				vector[1] = range.formatCurrent();
				vector[2] = "e";
				assertEquals(StringServices.toString(vector), threeDim.getValueAt(vector));
				count++;
				vector[2] = "a";
				assertEquals(StringServices.toString(vector), threeDim.getValueAt(vector));
				count++;
			}
		}
		logTime("reading  " + count + "  Strings (in Order)");
		count = 0;
		startTime();
		while (null != range.next()) {
			vector[1] = range.formatCurrent();
			for (int i = 0; i < prjIds.length; i++) {
				vector[0] = prjIds[i];
				vector[2] = "a";
				assertEquals(StringServices.toString(vector), threeDim.getValueAt(vector));
				count++;
				vector[2] = "e";
				assertEquals(StringServices.toString(vector), threeDim.getValueAt(vector));
				count++;
			}
		}
		logTime("reading  " + count + "  Strings (switched Order)");

		vector[0] = prjIds[2];          // fixiere Projekt
		vector[1] = ALL;                // variiere Datum
		vector[2] = "e";                // ein bestimmter Eintrag pro Projekt
		startTime();
		// With the project fixed, the date ALL and the entry "e", rows come back ordered by day.
		// Each row has the three keys, the STORAGE_VALUE marker and the coordinate string at index
		// 4.
		List<StorageTuple> tuples = threeDim.getTuplesFor(vector, Revision.CURRENT, null, orderIndex(vector));
		logTime("reading  " + tuples.size() + " Tuples (in Order)");
		range.reset();
		int n = tuples.size();
		for (int i = 0; i < n; i++) {
			TupleFactory.Tuple tuple = (TupleFactory.Tuple) tuples.get(i);
			assertNotNull(range.next());
			vector[1] = range.formatCurrent();
			assertEquals(vector[0], tuple.get(0));
			assertEquals(vector[1], tuple.get(1));
			assertEquals(vector[2], tuple.get(2));
			assertEquals(STORAGE_VALUE, tuple.get(3));
			assertEquals(StringServices.toString(vector), tuple.get(4));
		}

		startTime();
		// Koordinaten für Slices... nutze allen ALL Koordinaten für eine Dimension
		Object[][] koords = { {vector[0]}, null, {vector[2]}};
		// Single-element slices for dimensions 0 and 2 and a null slice for dimension 1 select the
		// same rows as the vector query above. They are checked the same way.
		tuples = threeDim.getTuplesFor(koords, orderIndex(koords));
		logTime("reading  " + tuples.size() + " Tuples (in Order)");
		range.reset();
		int n1 = tuples.size();
		for (int i = 0; i < n1; i++) {
			TupleFactory.Tuple tuple = (TupleFactory.Tuple) tuples.get(i);
			assertNotNull(range.next());
			vector[1] = range.formatCurrent();
			assertEquals(vector[0], tuple.get(0));
			assertEquals(vector[1], tuple.get(1));
			assertEquals(vector[2], tuple.get(2));
			assertEquals(STORAGE_VALUE, tuple.get(3));
			assertEquals(StringServices.toString(vector), tuple.get(4));
		}

		threeDim.dropTable();
	}

	public void test3MaxMin() throws Exception {
        Column[] dims = {
        	createStringColumn("aaa"),
        	createStringColumn("dat"),
        	PLAN_ACTUAL_DIM
        };
		DBStorage threeDim = createDBStorage("THREE_MAXMIN", dims, String.class, false);
		Object[] koords0 = { "AAAA", "EEEE", "IIII", "OOOO", "UUUU" };
		Object[] koords1 = { "2007_01", "2007_02", "2007_03", "2007_04", "2007_05" };

		reset(threeDim);
		Object[] vector = new Object[3];

		startTime();
		// AAAA gets "p" and "a" in all five months, EEEE only "p" from 2007_02, and IIII only "a"
		// from 2007_03. OOOO and UUUU get nothing.
		begin(threeDim);
		vector[0] = koords0[0];
		for (int i = 0; i < koords1.length; i++) {
			vector[1] = koords1[i];
			vector[2] = "p";
			threeDim.setValueAt(vector, "X");
			vector[2] = "a";
			threeDim.setValueAt(vector, "X");
		}
		vector[0] = koords0[1];
		for (int i = 1; i < koords1.length; i++) {
			vector[1] = koords1[i];
			vector[2] = "p";
			threeDim.setValueAt(vector, "X");
		}
		vector[0] = koords0[2];
		for (int i = 2; i < koords1.length; i++) {
			vector[1] = koords1[i];
			vector[2] = "a";
			threeDim.setValueAt(vector, "X");
		}
		commit();
		threeDim.analyzeTable();
		vector[0] = ALL;
		vector[1] = ALL;
		vector[2] = ALL;
		// With all-ALL bounds, dimension 0 spans AAAA to IIII, because OOOO and UUUU have no rows.
		// getCoords likewise returns only those three keys.
		Object[] minMax = threeDim.getMinMaxCoord(0, vector, vector);
		assertEquals(koords0[0], minMax[0]);
		assertEquals(koords0[2], minMax[1]);
		List<Object> coords = threeDim.getCoords(0, vector, vector);
		assertEquals(toSet(list(koords0[0], koords0[1], koords0[2])), toSet(coords));

		minMax = threeDim.getMinMaxCoord(1, vector, vector);
		assertEquals(koords1[0], minMax[0]);
		assertEquals(koords1[4], minMax[1]);
		coords = threeDim.getCoords(1, vector, vector);
		assertTrue(coords.containsAll(Arrays.asList(koords1)));

		minMax = threeDim.getMinMaxCoord(2, vector, vector);
		assertEquals("a", minMax[0]);
		assertEquals("p", minMax[1]);

		vector[0] = koords0[1];
		vector[1] = ALL;
		vector[2] = ALL;
		// With EEEE fixed, dimension 0 is EEEE itself, months run 2007_02 to 2007_05, and the only
		// kind is "p".
		minMax = threeDim.getMinMaxCoord(0, vector, vector);
		assertEquals(koords0[1], minMax[0]);
		assertEquals(koords0[1], minMax[1]);

		minMax = threeDim.getMinMaxCoord(1, vector, vector);
		assertEquals(koords1[1], minMax[0]);
		assertEquals(koords1[4], minMax[1]);

		minMax = threeDim.getMinMaxCoord(2, vector, vector);
		assertEquals("p", minMax[0]);
		assertEquals("p", minMax[1]);

		vector[0] = koords0[2];
		vector[1] = ALL;
		vector[2] = ALL;
		// With IIII fixed, months run 2007_03 to 2007_05 and the only kind is "a".
		minMax = threeDim.getMinMaxCoord(0, vector, vector);
		assertEquals(koords0[2], minMax[0]);
		assertEquals(koords0[2], minMax[1]);

		minMax = threeDim.getMinMaxCoord(1, vector, vector);
		assertEquals(koords1[2], minMax[0]);
		assertEquals(koords1[4], minMax[1]);

		minMax = threeDim.getMinMaxCoord(2, vector, vector);
		assertEquals("a", minMax[0]);
		assertEquals("a", minMax[1]);

		vector[0] = koords0[3];
		vector[1] = ALL;
		vector[2] = ALL;
		// OOOO has no rows, so every minimum and maximum comes back null.
		minMax = threeDim.getMinMaxCoord(0, vector, vector);
		assertNull(minMax[0]);
		assertNull(minMax[1]);

		minMax = threeDim.getMinMaxCoord(1, vector, vector);
		assertNull(minMax[0]);
		assertNull(minMax[1]);

		minMax = threeDim.getMinMaxCoord(2, vector, vector);
		assertNull(minMax[0]);
		assertNull(minMax[1]);

		Object[] fromVector = new Object[3];
		Object[] toVector   = new Object[3];
		fromVector[0] = ALL;
		fromVector[1] = koords1[0];
		fromVector[2] = ALL;
		toVector  [0] = ALL;
		toVector  [1] = koords1[1];
		toVector  [2] = ALL;
		// From/to bounds limit dimension 1 to 2007_01..2007_02. IIII only starts in 2007_03, so
		// dimension 0 ends at EEEE, while AAAA supplies both "a" and "p".
		minMax = threeDim.getMinMaxCoord(0, fromVector, toVector);
		assertEquals(koords0[0], minMax[0]);
		assertEquals(koords0[1], minMax[1]);

		minMax = threeDim.getMinMaxCoord(1, fromVector, toVector);
		assertEquals(koords1[0], minMax[0]);
		assertEquals(koords1[1], minMax[1]);

		minMax = threeDim.getMinMaxCoord(2, fromVector, toVector);
		assertEquals("a", minMax[0]);
		assertEquals("p", minMax[1]);

		threeDim.dropTable();
	}

	/**
	 * Test that a table with more set members than the maximum set size of the storage's DB
	 * helper can be created maintained and queried.
	 */
	public void testMaxSetSize() throws Exception {
		// Create DBStorage.
		String col1 = "col1";
        Column[] dims = {
        	createStringColumn(col1)
        };
		DBStorage storage = createDBStorage("MAX_SET_SIZE", dims, Integer.class, false);
		// The maximum set size the DB helper allows for one SQL set.
		int maxSetSize = storage.getDbHelper().getMaxSetSize();

		// Put more than maxSetSize dates into the DBStorage.
		int inSetSize = (int) (maxSetSize * 5.5d);

		// Sum of the values included in the query.
		double expectedSum = 0d;

		DateFormat f = CalendarUtil.newSimpleDateFormat("yyyy_DDD");
		Calendar c  = CalendarUtil.createCalendar(Locale.GERMAN);
		// Keys are year_dayOfYear strings starting at the first day of 2014, advancing one day per
		// iteration, so all keys are distinct.
		c.setTime(f.parse("2014_1"));

		reset(storage);
		String[] vector = new String[1];
		begin(storage);
		List<String> inSet = new ArrayList<>();
		for (int i = 0; i < inSetSize; i++) {
			vector[0] = f.format(c.getTime());
			// Every value is 1, so the expected SUM equals the number of keys placed in the set.
			int value = 1;
			if (i % 2 == 0) {
				inSet.add(vector[0]);
				expectedSum += value;
			}
			storage.setValueAt(vector, Integer.valueOf(value));
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		// The in-set must exceed the limit, or the test would not reach the splitting case it is
		// meant for.
		assertTrue(inSet.size() > maxSetSize);
		commit();
		storage.analyzeTable();

		// Aggregate
		DBRowMatcher[] matcher = new DBRowMatcher[] { newInMatcher(inSet) };
		// The IN matcher must handle more members than one SQL set may hold, and the SUM must
		// cover exactly the chosen days.
		double aggregate = storage.aggregate(matcher, "SUM");
		assertEquals(Double.valueOf(expectedSum), Double.valueOf(aggregate));

		// Clean up.
		storage.dropTable();
	}

	/**
	 * Test DBStorage#aggregateWithExtraCondition(DBRowMatcher[], String,
	 * String, String[])
	 *
	 * @throws Exception
	 *             if test fails
	 */
	public void testAggregateWithExtra() throws Exception {

		// Create DBStorage.
		Column dateColumn = createStringColumn("dat");
		Column col1 = createStringColumn("col1");
		Column col2 = createStringColumn("col2");
		Column[] dims = { col1, col2, dateColumn };
		DBStorage storage = createDBStorage("AGGREGATE_WITH_EXTRA", dims, Integer.class, false);
		String[] koords0 = { "AAAA", "EEEE", "IIII", "OOOO", "UUUU" };
		String[] dats = { "2007_01", "2007_02", "2007_03", "2007_04", "2007_05" };

		reset(storage);
		String[] vector = new String[3];
		begin(storage);
		for (int i = 0; i < koords0.length; i++) {
			vector[0] = koords0[i];
			for (int j = 0; j < koords0.length; j++) {
				vector[1] = koords0[j];
				for (int k = 0; k < dats.length; k++) {
					vector[2] = dats[k];
					// The value is i+j+k, from the indexes of the two string keys and the month.
					storage.setValueAt(vector, Integer.valueOf(i + j + k));
				}
			}
		}
		commit();
		storage.analyzeTable();

		String col1Ref = colRef(storage, col1);
		String col2Ref = colRef(storage, col2);
		String dateRef = colRef(storage, dateColumn);
		DBRowMatcher[] matcher = { RowMatcherFactory.getAnythingMatcher(), RowMatcherFactory.getAnythingMatcher(),
				RowMatcherFactory.getAnythingMatcher() };
		// The extra condition col1=col2 keeps only cells with i=j, whose value is 2i+k. Grouped by
		// month k: the sum of 2i over i=0..4 is 20, plus 5k, giving 20, 25, 30, 35 and 40.
		Map<List<String>, Double> aggregateWithExtraCondition = storage
				.aggregateWithExtraCondition(matcher, "SUM", col1Ref + "=" + col2Ref, new String[] { dateRef });
		assertEquals(koords0.length, aggregateWithExtraCondition.size());
		assertEquals(Double.valueOf(20.0), aggregateWithExtraCondition.get(Collections.singletonList("2007_01")));
		assertEquals(Double.valueOf(25.0), aggregateWithExtraCondition.get(Collections.singletonList("2007_02")));
		assertEquals(Double.valueOf(30.0), aggregateWithExtraCondition.get(Collections.singletonList("2007_03")));
		assertEquals(Double.valueOf(35.0), aggregateWithExtraCondition.get(Collections.singletonList("2007_04")));
		assertEquals(Double.valueOf(40.0), aggregateWithExtraCondition.get(Collections.singletonList("2007_05")));


		// An empty group array yields one entry under the empty list, holding 20+25+30+35+40 =
		// 150.
		Map<List<String>, Double> aggregateWithExtraConditionWithoutGroup = storage
			.aggregateWithExtraCondition(matcher, "SUM", col1Ref + "=" + col2Ref, new String[0]);
		assertEquals(1, aggregateWithExtraConditionWithoutGroup.size());
		assertEquals(
			Double.valueOf(150.0),
			aggregateWithExtraConditionWithoutGroup.get(Collections.emptyList()));

		// No extra condition, and months limited to 01..02. Month 0 sums i+j over all 25 pairs,
		// 50+50 = 100; month 1 adds 1 to each of the 25 cells, giving 125.
		DBRowMatcher[] matcher1 = { RowMatcherFactory.getAnythingMatcher(), RowMatcherFactory.getAnythingMatcher(),
				RowMatcherFactory.newRangeMatcher("2007_01", "2007_02") };
		Map<List<String>, Double> aggregateWithoutExtraCondition = storage.aggregateWithExtraCondition(matcher1, "SUM",
				null, new String[] { dateRef });
		assertEquals(2, aggregateWithoutExtraCondition.size());
		assertEquals(Double.valueOf(100.0),
				aggregateWithoutExtraCondition.get(Collections.singletonList("2007_01")));
		assertEquals(Double.valueOf(125.0),
				aggregateWithoutExtraCondition.get(Collections.singletonList("2007_02")));

		// Clean up.
		storage.dropTable();
	}

	/**
	 * Return name of the column with respect to case sensitivity of the DBStorage's database.
	 */
    private static String colRef(DBStorage dbStorage, Column col) throws SQLException {
        // An explicit database name wins. An empty one means the name is derived from the logical
        // name by mangling.
        String dbNameOrDefault = col.getDBNameOrDefault();
        if (dbNameOrDefault.isEmpty()) {
            dbNameOrDefault = SQLH.mangleDBName(col.getName());
        }
        // The dialect applies its quoting and case rules, so the reference can be pasted into raw
        // SQL conditions.
        return dbStorage.getSQLDialect().columnRef(dbNameOrDefault);
    }

	/**
	 * Test {@link DBStorage#clearValues(Object[], Object[])}.
	 */
	public void testClearValues() throws Exception {
        Column[] dims = {
        	createStringColumn("A"),
        	createStringColumn("B"),
        };
		DBStorage removeDim = createDBStorage("REMOVE_DIM", dims, String.class, false);
		reset(removeDim);
		Object[] ids = {"a", "b", "c", "d", "e"};
		// newAllVector(2) starts both positions at ALL; the loop then overwrites them.
		Object[] vector = newAllVector(2);

		KnowledgeBase kbase = kb();
		Transaction tx = kbase.beginTransaction();
		removeDim.begin((CommitHandler) kbase);
		for (int i = 0; i < ids.length; i++) {
			vector[0] = ids[i];
			for (int j = 0; j < ids.length; j++) {
				vector[1] = ids[j];

				removeDim.setValueAt(vector, "x");
			}
		}
		tx.commit();
		Revision r1 = tx.getCommitRevision();
		// '@' marks a set cell. Rows follow the first dimension and columns the second.
		assertEquals(
				"@@@@@\n" +
				"@@@@@\n" +
				"@@@@@\n" +
				"@@@@@\n" +
				"@@@@@\n",
				toAsciiArt(removeDim, Revision.CURRENT, ids, ids));

		Transaction tx1 = kbase.beginTransaction();
		removeDim.begin((CommitHandler) kbase);
		vector[0] = "c";
		vector[1] = ALL;
		// Clears row c with the second dimension ranging from b to d. The picture shows columns b,
		// c and d cleared, so the count is 3.
		assertEquals(3, removeDim.clearValues(vector, new Object[] { "b", "d"}));
		tx1.commit();
		Revision r2 = tx1.getCommitRevision();
		assertEquals(
				"@@@@@\n" +
				"@@@@@\n" +
				"@   @\n" +
				"@@@@@\n" +
				"@@@@@\n",
				toAsciiArt(removeDim, Revision.CURRENT, ids, ids));
		if (isVersionedStorage()) {
			assertEquals(
				"@@@@@\n" +
					"@@@@@\n" +
					"@   @\n" +
					"@@@@@\n" +
					"@@@@@\n",
				toAsciiArt(removeDim, r2, ids, ids));
		}

		Transaction tx2 = kbase.beginTransaction();
		removeDim.begin((CommitHandler) kbase);
		vector[0] = ALL;
		vector[1] = "c";
		// Clears column c over rows b to d. Row c's cell there was already cleared, so only rows b
		// and d count, giving 2.
		assertEquals(2, removeDim.clearValues(vector, new Object[] { "b", "d"}));
		tx2.commit();
		Revision r3 = tx2.getCommitRevision();
		// The table is analyzed after the clears and before the reads below.
		removeDim.analyzeTable();

		assertEquals(
				"@@@@@\n" +
				"@@ @@\n" +
				"@   @\n" +
				"@@ @@\n" +
				"@@@@@\n",
				toAsciiArt(removeDim, Revision.CURRENT, ids, ids));
		if (isVersionedStorage()) {
			assertEquals(
				"@@@@@\n" +
					"@@ @@\n" +
					"@   @\n" +
					"@@ @@\n" +
					"@@@@@\n",
				toAsciiArt(removeDim, r3, ids, ids));
		}

		// Versioned storage must still show each earlier picture at its own revision: r2 with row
		// c cut, r1 with the full grid.
		if (isVersionedStorage()) {
			// Historic data must be available for all revisions.
			assertEquals(
				"Ticket #3054: Historic data cannot be read after clear().",
				"@@@@@\n" +
					"@@@@@\n" +
					"@   @\n" +
					"@@@@@\n" +
					"@@@@@\n",
				toAsciiArt(removeDim, r2, ids, ids));
			assertEquals(
				"Ticket #3054: Historic data cannot be read after clear().",
				"@@@@@\n" +
					"@@@@@\n" +
					"@@@@@\n" +
					"@@@@@\n" +
					"@@@@@\n",
				toAsciiArt(removeDim, r1, ids, ids));
		}

		removeDim.dropTable();
	}


	/**
	 * Graphical represenation of a two dimensional storage with values
	 * <code>'@'</code> and <code>null</code> values <code>' '</code>. Each
	 * line ending with '\n' is one row.
	 */
	private String toAsciiArt(DBStorage aStorage, Revision aRev, Object[] rowIds, Object[] colIds) {
		// The capacity is one character per cell plus a newline per row; for example, 5 ids give
		// 30.
		StringBuffer asciiArt = new StringBuffer(rowIds.length * (1 + rowIds.length));
		Object[] vector = new Object[2];
		for (int row = 0; row < rowIds.length; row++) {
			vector[0] = rowIds[row];
			for (int col = 0; col < colIds.length; col++) {
				vector[1] = colIds[col];
				// Cells are read at the given revision, so pictures of older states work for
				// versioned storage.
				if (aStorage.getValueAt(vector, aRev) != null) {
					asciiArt.append('@');
				} else {
					asciiArt.append(' ');
				}
			}
			asciiArt.append('\n');
		}
		return asciiArt.toString();
	}

	/**
	 * Test {@link DBStorage#clearAll()}.
	 */
	public void testClearAll() throws Exception {
		KnowledgeBase kb = kb();

		// Integer key columns, so the keys are boxed ints rather than strings.
		Column[] dims = {
			createColumn("A", MOPrimitive.INTEGER),
			createColumn("B", MOPrimitive.INTEGER)
			};
		DBStorage storage = createDBStorage("testClearAll", dims, Integer.class, false);
		reset(storage);

		// Insert values.
		Transaction tx = kb.beginTransaction();
		storage.begin((CommitHandler) kb);
		storage.setValueAt(newVector(0, 0), Integer.valueOf(1));
		storage.setValueAt(newVector(1, 0), Integer.valueOf(2));
		storage.setValueAt(newVector(0, 1), Integer.valueOf(3));
		storage.setValueAt(newVector(1, 1), Integer.valueOf(4));
		tx.commit();
		Revision r1 = tx.getCommitRevision();

		// assertSame on boxed ints passes because Integer.valueOf returns shared instances for
		// small values such as 1 to 4.
		assertSame(1, intValue(storage.getValueAt(newVector(0, 0))));
		assertSame(2, intValue(storage.getValueAt(newVector(1, 0))));
		assertSame(3, intValue(storage.getValueAt(newVector(0, 1))));
		assertSame(4, intValue(storage.getValueAt(newVector(1, 1))));

		// Delete all values.
		Transaction tx1 = kb.beginTransaction();
		storage.begin((CommitHandler) kb);
		// Removes every cell inside the open transaction, without naming any coordinate.
		storage.clearAll();
		tx1.commit();

		// Check clearAll().
		assertNull(storage.getValueAt(newVector(0, 0)));
		assertNull(storage.getValueAt(newVector(1, 0)));
		assertNull(storage.getValueAt(newVector(0, 1)));
		assertNull(storage.getValueAt(newVector(1, 1)));

		if (isVersionedStorage()) {
			// Historic data must be available for all revisions.
			assertSame(1, intValue(storage.getValueAt(newVector(0, 0), r1)));
			assertSame(2, intValue(storage.getValueAt(newVector(1, 0), r1)));
			assertSame(3, intValue(storage.getValueAt(newVector(0, 1), r1)));
			assertSame(4, intValue(storage.getValueAt(newVector(1, 1), r1)));
		}
	}

	/**
	 * The int value of the given Object, which must be {@link Number}.
	 */
	private int intValue(Object valueAt) {
		// Fails with a message instead of a NullPointerException or ClassCastException further on.
		assertNotNull("Value is null", valueAt);
		assertInstanceof("Value '" + valueAt + "' is not of type number: " + valueAt.getClass().getName(),
			valueAt,
			Number.class);
		return ((Number) valueAt).intValue();
	}

	private Object[] newVector(int a, int b) {
		return new Object[] { Integer.valueOf(a), Integer.valueOf(b)};
	}

	/**
	 * Test for sparse arrays
	 */
	public void testSparse() throws Exception {
        Column[] dims = {
            createIdColumn("someId"),
            createStringColumn("days"),
            PLAN_ACTUAL_DIM
        };
        DBStorage sparse = createDBStorage("SPARSE", dims, Integer.class, false);
        KnowledgeBase kbase = kb();
        Object[] prjIds = createSixIds(kbase);
        Arrays.sort(prjIds);

        reset(sparse);
        Random rand = new Random(754553552247l);
        int count = 0;
        DayRange range = createDayRange(365);
        // All three positions start at ALL; the loop overwrites the first two before the kind is
        // set.
        Object[] vector = newAllVector(3);

        begin(sparse);
        startTime();
        for (int i = 0; i < prjIds.length; i++) {
        	vector[0] = prjIds[i];
        	while (null != range.next()) {
        		vector[1] = range.formatCurrent();
        		vector[2] = "e";
        		// Roughly one cell in ten per kind gets a value. The value draw happens only when
        		// a cell is written, so the reader must take the same branches to stay in step
        		// with the generator.
        		if (rand.nextInt(10) == 7) {
        			sparse.setValueAt(vector, Integer.valueOf(rand.nextInt()));
        		}
        		count++;
        		vector[2] = "a";
        		if (rand.nextInt(10) == 3) {
        			sparse.setValueAt(vector, Integer.valueOf(rand.nextInt()));
        		}
        		count++;
        	}
        	range.reset();
        }
        logTime("settting " + count + " sparse Integers");
        commit();
        sparse.analyzeTable();

        begin(sparse);
        // A new generator with the same seed replays the write decisions and values.
        rand = new Random(754553552247l);
        count = 0;
        startTime();
        for (int i = 0; i < prjIds.length; i++) {
        	vector[0] = prjIds[i];
        	int prjCount = 0;
        	while (null != range.next()) {
        		vector[1] = range.formatCurrent();
        		vector[2] = "e";
        		if (rand.nextInt(10) == 7) {
        			Number value = (Number) sparse.getValueAt(vector);
        			assertNotNull(value);
        			assertEquals(rand.nextInt(), value.intValue());
        			prjCount++;
        		} else {
        			assertNull(sparse.getValueAt(vector));
        		}
        		vector[2] = "a";
        		if (rand.nextInt(10) == 3) {
        			Number value = (Number) sparse.getValueAt(vector);
        			assertNotNull(value);
        			assertEquals(rand.nextInt(), value.intValue());
        			prjCount++;
        		} else {
        			assertNull(sparse.getValueAt(vector));
        		}
        	}
        	vector[1] = ALL;
        	vector[2] = ALL;
        	// count with ALL for day and kind gives the stored cells of one project, which must
        	// equal the number the replay found.
        	assertEquals(prjCount, sparse.count(vector));
        	count += prjCount;
        	range.reset();
        }
        vector[0] = ALL;
        vector[1] = ALL;
        vector[2] = ALL;
        // Over all projects, the stored cells must total the sum of the per-project counts.
        assertEquals(count, sparse.count(vector));
        logTime("reading  " + count + " not null Integers (in Order)");
        count = 0;
        startTime();
        while (null != range.next()) {
        	vector[1] = range.formatCurrent();
        	for (int i = 0; i < prjIds.length; i++) {
        		vector[0] = prjIds[i];
        		vector[2] = "a";
        		sparse.getValueAt(vector);
        		count++;
        		vector[2] = "e";
        		sparse.getValueAt(vector);
        		count++;
        	}
        }
        logTime("reading  " + count + " sparse Integers (switched Order)");

        vector[0] = ALL;
        vector[1] = ALL;
        vector[2] = ALL;
        // Projects are sorted, so the extremes of dimension 0 are the first and last ID.
        Object[] minMax = sparse.getMinMaxCoord(0, vector, vector);
        assertEquals(prjIds[0], minMax[0]);
        assertEquals(prjIds[prjIds.length - 1], minMax[1]);

        minMax = sparse.getMinMaxCoord(1, vector, vector);
        // Across all projects the dates span the whole range, from its start to its end.
        assertEquals(range.formatInternal(range.getStart()), minMax[0]);
        assertEquals(range.formatInternal(range.getEnd()), minMax[1]);

        minMax = sparse.getMinMaxCoord(2, vector, vector);
        assertEquals("a", minMax[0]);
        assertEquals("e", minMax[1]);

        // For prjIds[1] alone, the first stored day is the one reached by skip(8) and the last is
        // the range end. Both follow from the seeded draws.
        vector[0] = prjIds[1];
        minMax = sparse.getMinMaxCoord(1, vector, vector);
        range.reset();
        range.skip(8);
        assertEquals(range.formatCurrent(), minMax[0]);
        range.resetBefore(range.getEnd());
        assertEquals(range.formatCurrent(), minMax[1]);

        commit();
        sparse.dropTable();
	}

	/**
	 * Call {@link #doClearCopyMove(boolean)} with <code>true</code>.
	 */
    public void testClearCopyMoveId() throws Exception {
    	doClearCopyMove(true);
    }
	/**
	 * Call {@link #doClearCopyMove(boolean)} with <code>false</code>.
	 */
    public void testClearCopyMoveString() throws Exception {
    	doClearCopyMove(false);
    }

	/**
	 * Test the {@link DimensionalStorage#clear(Object[])}, {@link DimensionalStorage#copy(Object[], Object[])} and
	 * {@link DimensionalStorage#move(Object[], Object[])} methods.
	 * @param useIds use {@link DBStorage#createIdColumn(String)} if <code>true</code>,
	 * else {@link DBStorage#createStringColumn(String)}
	 */
    private void doClearCopyMove(boolean useIds) throws Exception {
    	KnowledgeBase kb = kb();
        Column[] dims = {
            useIds ? createIdColumn("someId") : createStringColumn("someId"),
            createStringColumn("days"),
            PLAN_ACTUAL_DIM
        };
    	// The table name differs between the ID and the string variant, so the two runs use
    	// separate tables.
    	DBStorage storage = createDBStorage("CCM"+(useIds ? "ID" : ""), dims, String.class, false);
    	Object id1 = createId(useIds);
    	Object id2 = createId(useIds);
    	Object id3 = createId(useIds);
    	Object id4 = createId(useIds);
    	Object id5 = createId(useIds);
    	Object id6 = createId(useIds);
    	Object[] ids = {id1, id2, id3, id4, id5, id6};

    	reset(storage);
    	Transaction tx = kb.beginTransaction();
        storage.begin((CommitHandler) kb);

        DayRange range = createDayRange(365);
        // Fixed seed; assertClearCopyMoveInitial replays exactly these draws to check every
        // written string.
        Random rand = new Random(735226199415l);
        Object[] vector = new Object[3];
    	for (int i = 0; i < ids.length; i++) {
    		vector[0] = ids[i];
    		while (null != range.next()) {
    			vector[1] = range.formatCurrent();
    			vector[2] = "p";
    			if (rand.nextInt(10) == 7) {
    				// String lengths run from 64 to 127.
    				int len = 64 + rand.nextInt(64);
    				storage.setValueAt(vector, getRandomString(rand, len));
    			}
    			vector[2] = "a";
    			if (rand.nextInt(10) == 3) {
    				int len = 64 + rand.nextInt(64);
    				storage.setValueAt(vector, getRandomString(rand, len));
    			}
    		}
    		range.reset();
    	}
    	tx.commit();
    	Revision r1 = tx.getCommitRevision();
    	storage.analyzeTable();
        assertClearCopyMoveInitial(storage, ids, Revision.CURRENT);
        if (isVersionedStorage()) {
            assertClearCopyMoveInitial(storage, ids, r1);
        }

    	begin(storage);
    	Object[] vector1 = new Object[3];
    	Arrays.fill(vector1, ALL);

    	// A fresh id has no rows, so clear removes nothing and returns 0.
    	Object noSuchId = createId(useIds);
    	// i.e. - clear nothing
    	vector1[0] = noSuchId;
    	assertEquals(0, storage.clear(vector1));

    	// clear All with id1
    	vector1[0] = id1;
    	vector1[1] = ALL;
    	vector1[2] = ALL;
    	// These counts follow from the seeded draws. Each clear, copy and move must report the
    	// number of cells it changed, and count must confirm the result afterwards.
    	assertEquals(81, storage.count(vector1));
    	assertEquals(81, storage.clear(vector1));
    	commitBegin(storage);
    	assertEquals(0, storage.count(vector1));

    	// clear Plan with id2
    	vector1[0] = id2;
    	vector1[1] = ALL;
    	vector1[2] = "p";
    	// Only id2's plan cells are cleared; its actual cells remain.
    	assertEquals(32, storage.count(vector1));
    	assertEquals(32, storage.clear(vector1));
    	commitBegin(storage);
    	assertEquals(0, storage.count(vector1));

    	// now copy id5 to id1
    	Object[] source = {id5, ALL, ALL};
    	Object[] target = {id1, ALL, ALL};
    	assertEquals(82, storage.count(source));
    	// Copy keeps the source and writes the same 82 cells under id1, which was emptied above.
    	assertEquals(82, storage.copy(source, target));
    	commitBegin(storage);
    	assertEquals(82, storage.count(target));

    	// now move plan id6 to plan id2
    	source = new Object[] {id6, ALL, "p"};
    	target = new Object[] {id2, ALL, "p"};
    	assertEquals(32, storage.count(source));
    	// Move removes the source cells, so id6 has no plan cells left while id2 gains 32.
    	assertEquals(32, storage.move(source, target));
    	commitBegin(storage);
    	assertEquals(0, storage.count(source));
    	assertEquals(32, storage.count(target));

    	// The source fixes the day but leaves the kind open, while the target does the reverse.
    	// Since the positions do not line up, copy must raise DimensionFault.
    	source = new Object[] {id6, "2007-74", ALL};
    	target = new Object[] {id2, ALL, "p"};
    	try {
        	storage.copy(source, target);
        	fail("Expected DimensionFault");
    	} catch (DimensionFault f) {
    		// wie erwartet
    	}
    	commit();

    	// The clears, copies and moves after r1 must not change what r1 shows.
    	if (isVersionedStorage()) {
            assertClearCopyMoveInitial(storage, ids, r1);
    	}
    }

	/**
	 * Counter for string ids, producing "id1", "id2" and so on; it is not reset between calls on
	 * the same instance.
	 */
	int nextId = 1;

	private Object createId(boolean useIds) {
		if (useIds) {
			// ID variant: a TLID from the dummy factory instead of a counter-based string.
			return DummyIDFactory.createId();
		}
		else {
			return "id" + nextId++;
		}
	}

	/**
	 * Must consume random draws in exactly the order the writer in doClearCopyMove does, including
	 * the length draw and the string generation, or the expected strings drift.
	 */
	private void assertClearCopyMoveInitial(DBStorage storage, Object[] resourceIds, Revision rev) {
        DayRange range = createDayRange(365);
        Random rand = new Random(735226199415l);
        Object[] vector = new Object[3];
        for (int i = 0; i < resourceIds.length; i++) {
        	vector[0] = resourceIds[i];
        	while (null != range.next()) {
        		vector[1] = range.formatCurrent();
        		vector[2] = "p";
        		if (rand.nextInt(10) == 7) {
        			int len = 64 + rand.nextInt(64);
        			assertEquals(getRandomString(rand, len), storage.getValueAt(vector, rev));
        		}
        		vector[2] = "a";
        		if (rand.nextInt(10) == 3) {
        			int len = 64 + rand.nextInt(64);
        			assertEquals(getRandomString(rand, len), storage.getValueAt(vector, rev));
        		}
        	}
        	range.reset();
        }
    }


	/**
	 * Test that setting values in a {@link DBStorage} with fixed dimensions fails.
	 */
	public void testFixed() throws Exception {
		Column[] dims = {
			createStringColumn("oins"),
			createStringColumn("zwoi"),
			createStringColumn("gsuffa"),
		};
		// isFixed true makes any write attempt fail.
		DBStorage oktoberfest = createDBStorage("OKTOBERFEST", dims, String.class, true);
		Object[] bierIds = {
				"A Mass", "noch a Mass", "und noch a Mass", "dess ies ja Maasslos",
			};

		reset(oktoberfest);

		Object[] vector = new Object[3];
		for (int i = 0; i < bierIds.length; i++) {
			Object o = bierIds[i];
			vector[2] = o;
			vector[1] = o;
			vector[0] = o;

			try {
				// Each write must throw FixedDimensionException; a successful write fails the
				// test.
				oktoberfest.setValueAt(vector, "reindamit");
				fail("expected FixedDimensionException");
			} catch (FixedDimensionException e) {
				// expected
			}
		}

		oktoberfest.dropTable();
	}

	/**
	 * Test {@link com.top_logic.knowledge.service.Transaction#rollback()} with a {@link DBStorage}
	 */
	public void testRollback () throws Exception {
		Column[] dims = {
			createStringColumn("oins"),
			createStringColumn("zwoi"),
			createStringColumn("gsuffa"),
		};
		DBStorage oktoberfest = createDBStorage("OKTOBERFEST", dims, String.class, false);
		Object[] bierIds = {
				"A Mass", "noch a Mass", "und noch a Mass", "dess ies ja Maasslos",
			};

		reset(oktoberfest);

		Object[] vector = new Object[3];
		KnowledgeBase kbase = kb();
		Transaction tx = kbase.beginTransaction();
        oktoberfest.begin((CommitHandler) kbase);
        // begin is called twice in the same transaction, and the test only passes if the second
        // call is accepted.
        oktoberfest.begin((CommitHandler) kbase);
        for (int i = 0; i < bierIds.length; i++) {
			Object o = bierIds[i];
			vector[2] = o;
			vector[1] = o;
			vector[0] = o;
			oktoberfest.setValueAt(vector, "reindamit");
		}
        // Rollback must discard every write, so each cell reads null afterwards.
        tx.rollback();
		for (int i = 0; i < bierIds.length; i++) {
			Object o = bierIds[i];
			vector[2] = o;
			vector[1] = o;
			vector[0] = o;
			assertNull(oktoberfest.getValueAt(vector));
		}
		oktoberfest.dropTable();
	}


	private Object[] createSixIds(KnowledgeBase kbase) {
		Object[] prjIds = {
			kbase.createID(),
			kbase.createID(),
			kbase.createID(),
			kbase.createID(),
			kbase.createID(),
			kbase.createID()
		};
		// Sorting makes the array order match the storage's ascending ID order, which the ordering
		// and min/max checks expect.
		Arrays.sort(prjIds);
		return prjIds;
	}

	/**
	 * The default {@link KnowledgeBase} of the {@link KnowledgeBaseFactory}, used for the
	 * transactions of this test.
	 */
	protected KnowledgeBase kb () {
		return KnowledgeBaseFactory.getInstance().getDefaultKnowledgeBase();
	}

	private DBStorage createDBStorage(String aTblName, Column[] dimensions, Class<?> aType, boolean isFixed)
			throws SQLException {
		// Versioning and auto id come from the shared setup flags.
		return createDBStorage(aTblName, dimensions, aType, isFixed, isVersionedStorage(), isAutoIdStorage());
	}

	/** Same as {@link #createDBStorage(String, Column[], Class, boolean)} but with additional parameters.*/
	protected DBStorage createDBStorage(String aTblName, Column[] dimensions, Class<?> aType, boolean isFixed, boolean isVersioned, boolean hasAutoId)
			throws SQLException {
        // One value column named VALUE with the given type. test2DIMSlices refers to this name in
        // raw SQL.
        Column[] valueColumns = {
                createColumn("VALUE", aType)
        };
		return new DBStorage(
				SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,
				config(DBStorage.class,
					"default",
					aTblName,
					dimensions,
					valueColumns,
					aType,
                isFixed, isVersioned, hasAutoId));
	}

	/**
	 * The suite of all tests of this class
	 */
	public static Test suite () {
		// Wraps the tests in the setup that provides the knowledge base and the versioned/auto-id
		// flags.
		return TLPerfSetup.createTLPerfSetup(  TestDBStorage.class );
	}

}
