/*
 * Exercises DBNumericStorage, a database table that maps a vector of dimension values to a number,
 * through its write, read, sum, copy-and-add and bulk get/set operations. Each test builds a
 * storage from Column descriptors, calls reset, brackets writes in begin/commit (or commitBegin
 * between phases) and drops the table at the end. DimensionalStorage.ALL in a vector marks a
 * dimension that is iterated over, not fixed. The shared factory createDBNumericStorage picks the
 * table name and options from TLPerfSetup, so the same tests run against auto-id and versioned
 * storage variants.
 */
package test.com.top_logic.perf.db;

import static com.top_logic.basic.config.SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY;
import static com.top_logic.dob.attr.MOPrimitive.DOUBLE;
import static com.top_logic.dob.attr.MOPrimitive.INTEGER;
import static com.top_logic.dob.attr.MOPrimitive.STRING;
import static com.top_logic.perf.DimensionalStorage.ALL;
import static com.top_logic.perf.db.DBStorage.PLAN_ACTUAL_DIM;
import static com.top_logic.perf.db.DBStorage.configDoubleValue;
import static com.top_logic.perf.db.DBStorage.configDoubleValueNoAutoId;
import static com.top_logic.perf.db.DBStorage.createColumn;
import static com.top_logic.perf.db.DBStorage.createIdColumn;
import static com.top_logic.perf.db.DBStorage.createSingleDoubleValueColumn;
import static com.top_logic.perf.db.DBStorage.createStringColumn;

import com.top_logic.base.time.DayRange;
import com.top_logic.basic.sql.DBType;
import com.top_logic.basic.time.CalendarUtil;
import com.top_logic.knowledge.service.KnowledgeBase;
import com.top_logic.knowledge.service.PersistencyLayer;
import com.top_logic.perf.DimensionFault;
import com.top_logic.perf.DimensionalStorage;
import com.top_logic.perf.db.DBNumericStorage;
import com.top_logic.perf.db.DBStorage;
import com.top_logic.perf.db.DBStorage.Config.Column;
import com.top_logic.perf.excep.FixedDimensionException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import junit.framework.Test;

import test.com.top_logic.perf.TLPerfSetup;

public class TestDBNumericStorage extends AbstractStorageTestCase {

	/**
	 * Tolerance for every double comparison, since stored values come back as doubles.
	 */
	private static final double EPSILON = 0.001;

	/**
	 * Single double-valued data column "X_VAL", used only by test3DIMSlices instead of the
	 * factory's default value column.
	 */
	private static final Column[] DATA_COLUMNS = { createColumn("X_VAL", Double.class) };

	public TestDBNumericStorage(String name) {
		super(name);
	}

	/**
	 * Checks metadata of an empty one-dimensional storage: no time range for an all-ALL vector, no
	 * storage unit, Double supported but an arbitrary class not.
	 */
	public void testCreateDrop() throws Exception {
		String dim0 = "dim";
		Column[] dims = { createIdColumn(dim0) };
		DBStorage oneDim = createDBNumericStorage("ONE_DIM", dims, false);

		reset(oneDim);
		assertEquals(1, oneDim.getNumDimensions());
		assertNull(oneDim.getTimeRangeIterator(new Object[] {
			DimensionalStorage.ALL }));
		assertEquals(new String[] { dim0 }, oneDim.getDimensions());
		assertNull(oneDim.getStorageUnit());
		assertTrue(oneDim.isSupported(Double.class));
		assertFalse(oneDim.isSupported(getClass()));

		oneDim.analyzeTable();

		oneDim.dropTable();
		// The second drop runs on a table that no longer exists and must not throw.
		oneDim.dropTable(); //must be callable twice
	}

	/**
	 * A value stored under a <code>null</code> key can be read back.
	 */
	public void testNullKeys() throws Exception {
		Column[] dims = { createIdColumn("dim") };
		Column[] DATA_COLUMN = { createColumn("VALUE",  STRING, true,  DBType.STRING, 33) };
		// Built directly with configDoubleValueNoAutoId and a STRING value column of length 33
		// rather than through the factory, so the value here is a string.
		DBNumericStorage oneDim = new DBNumericStorage(CREATE_ALWAYS_FAIL_IMMEDIATELY, configDoubleValueNoAutoId(DBNumericStorage.class, "default", "BROKEN", dims, DATA_COLUMN, false, false));

        reset(oneDim);

		Object[] emptyVector = { null };
		begin(oneDim);
		// setValueAt reports a change: true on the first write to the null key, false when the
		// identical value is written again.
		assertTrue(oneDim.setValueAt(emptyVector, "This String is 33 characters"));
		assertFalse(oneDim.setValueAt(emptyVector, "This String is 33 characters"));
		commit();
		assertEquals("This String is 33 characters", oneDim.getValueAt(emptyVector));

    }

	/** The sum over a storage without values is 0. */
	public void testNullSum() throws Exception {
		Column[] dims = { createIdColumn("dim") };
		Column[] DATA_COLUMN = { createColumn("VALUE",  DOUBLE, true,  DBType.DOUBLE,  33) };
		DBNumericStorage oneDim = new DBNumericStorage(CREATE_ALWAYS_FAIL_IMMEDIATELY, configDoubleValueNoAutoId(DBNumericStorage.class, "default", "BROKEN", dims, DATA_COLUMN, false, false));

        reset(oneDim);

		// ALL in the only dimension sums over every row; with no rows the result must be 0, not an
		// error or NaN.
		Object[] emptyVector = { DimensionalStorage.ALL };
		assertEquals(0,  oneDim.sum(emptyVector), EPSILON);

    }

	/**
	 * Builds a US-locale range from today to today plus the given number of days; test3DIMSlices
	 * relies on it yielding 31 days for 30, as its sums of 3100 and 2480 show.
	 */
	protected DayRange createDayRange(int days) {
    	DayRange theRange = new DayRange();
		Calendar cal=CalendarUtil.createCalendar(Locale.US);
		Date today=cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, days);
		Date nextDay=cal.getTime();
		theRange.init(Locale.US,today,nextDay);
		return theRange;
	}

    /**
     * setValue returns true only when the stored value changes: 1.0 then 2.0 change it, a repeated
     * 2.0 does not, 0.0 changes it once and a repeated 0.0 does not.
     */
    public void testSetValue() throws Exception {
        Column[] dims = { createStringColumn("aaa"), createStringColumn("bbb") };
        DBNumericStorage twoDim = createDBNumericStorage("AAABBB", dims, false);

        reset(twoDim);

		Object[] vector = { "a", "b" };
		begin(twoDim);
		assertTrue(twoDim.setValue(vector, 1.0));
		assertTrue(twoDim.setValue(vector, 2.0));
		assertFalse(twoDim.setValue(vector, 2.0));
		assertTrue(twoDim.setValue(vector, 0.0));
		assertFalse(twoDim.setValue(vector, 0.0));
        commit();

        twoDim.dropTable();
    }

    /**
     * insertValue, unlike setValue, requires the key to be absent.
     */
    public void testInsertValue() throws Exception {
        Column[] dims = { createStringColumn("aaa"), createStringColumn("bbb") };
        DBNumericStorage twoDim = createDBNumericStorage("AAABBB", dims, false);

        reset(twoDim);

		Object[] vector = { "a", "b" };
		begin(twoDim);
		assertTrue(twoDim.insertValue(vector, 1.0));
		try {
			// A duplicate key must raise DimensionFault either here or at commit; the rollback
			// then discards the open transaction so dropTable can run.
			twoDim.insertValue(vector, 1.0);
			commit();
			fail(
				"Second insert must fail independently of inserted value.");
		} catch (DimensionFault ex) {
			rollback();
		}

        twoDim.dropTable();
    }

    /**
     * addValues(from, to) requires ALL in the same positions in both vectors; each case below
     * breaks that rule differently and must raise DimensionFault.
     */
    public void testAddValuesChecks() throws Exception {
        Column[] dims = { createStringColumn("aaa"), createStringColumn("bbb") };
        DBNumericStorage twoDim = createDBNumericStorage("AAABBB", dims, false);

        reset(twoDim);

		begin(twoDim);

		Object[] from = { "b", ALL };
		Object[] to = { ALL, "1" };
		try {
			twoDim.addValues(from, to);  //DIM's do not match!
			fail("Expected DimensionFault");
		} catch (DimensionFault fault) {
			//Expected
		}

		from = new Object[] { ALL, "17" };
		to = new Object[] { "a", ALL };
		try {
			twoDim.addValues(from, to);  //DIM's do not match!
			fail("Expected DimensionFault");
		} catch (DimensionFault fault) {
			//Expected
		}

		// Here from has no ALL at all while to has one, which is also a mismatch.
		from = new Object[] { "4", "17" };
		to = new Object[] { "a", ALL };
		try {
			twoDim.addValues(from, to);  //DIM's do not match!
			fail("Expected DimensionFault");
		} catch (DimensionFault fault) {
			//Expected
		}

		// The faults above leave the transaction open, so it is committed before dropping the
		// table.
		commit();  //to ensure that established transactions are closed

        twoDim.dropTable();
    }

    /**
     * Traces addValues on a 2x5 grid. Initial rows: a1..a5 = 1,2,3,4,5; b1=2, b2=1, b4=2, b5=1 (no
     * b3). Each step adds source values onto target rows, creating them if absent, and returns the
     * number of source rows used.
     */
    public void testAddValues() throws Exception {

		int count;

        Column[] dims = { createStringColumn("aaa"), createStringColumn("bbb") };
        DBNumericStorage twoDim = createDBNumericStorage("AAABBB", dims, false);

		//fill range:
        {
			reset(twoDim);

			Object[] vector = { "a", "1" }; //spatial d.

			begin(twoDim);
			// vector is reused for every write; only the changed coordinate is reassigned before
			// each setValue.
			vector[0] = "a";
			vector[1] = "1";
			twoDim.setValue(vector, 1.0);
			vector[1] = "2";
			twoDim.setValue(vector, 2.0);
			vector[1] = "3";
			twoDim.setValue(vector, 3.0);
			vector[1] = "4";
			twoDim.setValue(vector, 4.0);
			vector[1] = "5";
			twoDim.setValue(vector, 5.0);

			vector[0] = "b";
			vector[1] = "1";
			twoDim.setValue(vector, 2.0);
			vector[1] = "2";
			twoDim.setValue(vector, 1.0);
			vector[1] = "4";
			twoDim.setValue(vector, 2.0);
			vector[1] = "5";
			twoDim.setValue(vector, 1.0);
        }

		//1. save copy to "c"

		Object[] from = { "a", ALL };
		Object[] to = { "c", ALL };

		// Commits the fill so addValues reads committed rows.
		commitBegin(twoDim);
				
		try {
			// Copies row a onto the empty row c: 5 source rows, so c1..c5 become 1..5.
			count = twoDim.addValues(from, to);
			assertEquals(5, count);
		} catch (DimensionFault ex) {
			// An SQLException as cause means the database rejected the statement addValues uses;
			// that is reported as a test failure rather than rethrown.
			if (ex.getCause() instanceof SQLException) {
				fail("Ticket #2315: addValue() not supported with Oracle and MSSQL.", ex);
			}

			throw ex;
		}

		commitBegin(twoDim);
		
		{
			Object[] vector = { "c", "1" }; //spatial d.

			assertEquals(1.0, twoDim.getValue(vector), EPSILON);
			vector[1] = "2";
			assertEquals(2.0, twoDim.getValue(vector), EPSILON);
			vector[1] = "3";
			assertEquals(3.0, twoDim.getValue(vector), EPSILON);
			vector[1] = "4";
			assertEquals(4.0, twoDim.getValue(vector), EPSILON);
			vector[1] = "5";
			assertEquals(5.0, twoDim.getValue(vector), EPSILON);

			//cleanup
			vector[0] = "c";
			vector[1] = ALL;
			// Clearing with ALL in the second dimension removes all of c so later sums over ALL in
			// the first dimension see only a and b.
			twoDim.clear(vector);
		}

		commitBegin(twoDim);
        //2. send values from "b" into "a":

		from = new Object[] { "b", ALL };
		to = new Object[] { "a", ALL };
		// b has 4 rows, so 4 values are added into a: a1=1+2=3, a2=2+1=3, a3 stays 3, a4=4+2=6,
		// a5=5+1=6.
		count = twoDim.addValues(from, to);
		assertEquals(4, count);

		commit();

		{
			// With versioned storage, a3 is read as of the revision before the last commit; b has
			// no "3", so a3 is 3.0 both before and after the transfer.
			if (TLPerfSetup.isVersionedStorage()) {
				Object[] vector = { "a", "3" }; //spatial d.

				assertEquals(3.0, twoDim.getValue(vector, inProgress.getCommitRevision().getCommitNumber() - 1L), EPSILON);
			}

		}

		begin(twoDim);

		{
			Object[] vector = { "a", "1" }; //spatial d.
			assertEquals(3.0, twoDim.getValue(vector), EPSILON);
			vector[1] = "2";
			assertEquals(3.0, twoDim.getValue(vector), EPSILON);
			vector[1] = "3";
			assertEquals(3.0, twoDim.getValue(vector), EPSILON);
			vector[1] = "4";
			assertEquals(6.0, twoDim.getValue(vector), EPSILON);
			vector[1] = "5";
			assertEquals(6.0, twoDim.getValue(vector), EPSILON);
		}

		from = new Object[] { ALL, "x" };
		to = new Object[] { ALL, "6" };
		// No row has second coordinate "x", so nothing is added and the count is 0.
		assertEquals(0, twoDim.addValues(from, to));

		from = new Object[] { ALL, "5" };
		to = new Object[] { ALL, "1" };
		// Rows a5=6 and b5=1 are added onto the "1" column: a1=3+6=9, b1=2+1=3; the count is 2.
		assertEquals(2, twoDim.addValues(from, to));

		commitBegin(twoDim);

		{
			Object[] vector = { "", "1" };

			vector[0] = "a";
			assertEquals(9.0, twoDim.getValue(vector), EPSILON);
			vector[0] = "b";
			assertEquals(3.0, twoDim.getValue(vector), EPSILON);
		}

		from = new Object[] { ALL, "3" };
		to = new Object[] { ALL, "1" };
        // Only a3=3 exists in column "3", so a1=9+3=12 and b1 stays 3; b3 is still absent, as the
        // null check below confirms.
        assertEquals(1, twoDim.addValues(from, to));

		commitBegin(twoDim);

		{
			Object[] vector = { "", "1" };

			vector[0] = "a";
			assertEquals(12.0, twoDim.getValue(vector), EPSILON);
			vector[0] = "b";
			assertEquals(3.0, twoDim.getValue(vector), EPSILON);
			vector[0] = "b";
			vector[1] = "3";
			assertNull(twoDim.getValueAt(vector));
		}

		final Object[] from2c = new Object[] { ALL, "1" };
		final Object[] to2c = new Object[] { ALL, "3" };
        // Adds a1=12 and b1=3 onto column "3": a3=3+12=15, and the absent b3 is created with 3.
        assertEquals(2, twoDim.addValues(from2c, to2c));

		commitBegin(twoDim);

		{
			Object[] vector = { "", "" };

			vector[0] = "a";
			vector[1] = "3";
			assertEquals(15.0, twoDim.getValue(vector), EPSILON);
			vector[0] = "b";
			assertEquals(3.0, twoDim.getValue(vector), EPSILON);
		}

		from = new Object[] { "b", "2" };
		to = new Object[] { "a", "2" };
        // With no ALL the call moves a single cell: a2=3+1=4.
        assertEquals(1, twoDim.addValues(from, to));

		commit();
		{
			Object[] vector = { "a", "2" };

			assertEquals(4.0, twoDim.getValue(vector), EPSILON);
		}
		twoDim.dropTable();
    }

    /**
     * Writes 6 ids x 31 days x 2 plan/actual markers, then checks per-id sums and reads every cell
     * in two orders, logging the time of each phase.
     */
    public void test3DIMSlices() throws Exception {

		Column[] dims = { createIdColumn("someId"), createStringColumn("days"), PLAN_ACTUAL_DIM };
    	// Uses PLAN_ACTUAL_DIM as third dimension, filled with "e" and "a" below.
    	DBNumericStorage threeDim = new DBNumericStorage(CREATE_ALWAYS_FAIL_IMMEDIATELY, configDoubleValueNoAutoId(DBNumericStorage.class, "default", "THREE_DIM", dims, DATA_COLUMNS, false, false));

		Object[] prjIds = createProjectIds();

		reset(threeDim);

		int count = 0;

		DayRange range = createDayRange(30);

		Object[] vector = { null, null, null };

		begin(threeDim);
		startTime();
		for (int i=0;i<prjIds.length;i++) {
			vector[0]=prjIds[i];
			// range.next() returns null once the range is exhausted, ending the day loop.
			while (null!=range.next()) {
				String date=range.formatCurrent();
				vector[1] = date;
				vector[2] = "e";
				assertTrue(threeDim.setValue(vector, 100));
				count++;
				vector[2] = "a";
				// insertValue succeeds because the "a" key for this id and day has not been
				// written yet.
				assertTrue(threeDim.insertValue(vector, 80));
				count++;
			}
			// Rewinds the range so the next id iterates the same days from the start.
			range.resetBefore(range.getStart());
		}

		commitBegin(threeDim);
		logTime("settting " + count + " Values");

		startTime();
		for (int i=0;i<prjIds.length;i++) {
			vector[0]=prjIds[i];
			vector[1]=DimensionalStorage.ALL;
			vector[2] = "e";
			// Summing over ALL days for one id and one marker: 31 days x 100 = 3100, and 31 x 80 =
			// 2480 for "a".
			assertEquals(3100.0, threeDim.sum(vector), EPSILON);
			vector[2] = "a";
			assertEquals(2480.0, threeDim.sum(vector), EPSILON);
		}
		logTime("sums");

		count = 0;
		startTime();
		for (int i=0;i<prjIds.length;i++) {
			vector[0]=prjIds[i];
			while (null!=range.next()) {
				String date=range.formatCurrent();
				vector[1] = date;
				vector[2] = "e";
				assertEquals(100, threeDim.getValue(vector), EPSILON);
				count++;
				vector[2] = "a";
				assertEquals(80, threeDim.getValue(vector), EPSILON);
				count++;
			}
			range.resetBefore(range.getStart());
		}

		logTime("reading  " + count + " Values (in Order)");

        count = 0;
        startTime();

		// Same cells as before but with days as the outer loop and ids inside, to time reads in a
		// different order.
		while (null!=range.next()) {
			String date=range.formatCurrent();
			vector[1] = date;
			for (int i=0;i<prjIds.length;i++) {
				vector[0]=prjIds[i];
				vector[2] = "a";
				assertEquals(80, threeDim.getValue(vector), EPSILON);
				count++;
				vector[2] = "e";
				assertEquals(100, threeDim.getValue(vector), EPSILON);
				count++;
			}
		}

        logTime("reading  " + count + " Values (switched Order)");

		commit();
        threeDim.dropTable();
    }

	/**
	 * Six fresh ids from the knowledge base, one per project slice in test3DIMSlices.
	 */
	private Object[] createProjectIds() {
		KnowledgeBase kb = PersistencyLayer.getKnowledgeBase();
		return new Object[] { kb.createID(), kb.createID(), kb.createID(), kb.createID(), kb.createID(), kb.createID() };
	}

    /**
     * Stores i*j*k for every index triple of a 3x3x3 grid; any triple with a zero index gives 0,
     * so 19 of the 27 cells hold 0 and only 8 hold nonzero values.
     */
    public void testNullSemantics() throws Exception {
        Column[] dims = { createStringColumn("aaa"), createStringColumn("bbb"), createStringColumn("ccc") };
        DBNumericStorage threeDim = createDBNumericStorage("THREE_NULL", dims, false);

		Object[] aaa = { "aaa1", "aaa2", "aaa3" };
		Object[] bbb = { "bbb1", "bbb2", "bbb3" };
		Object[] ccc = { "ccc1", "ccc2", "ccc3" };

		reset(threeDim);

		int count=0;

		Object[] vector = { null, null, null };

		begin(threeDim);
		startTime();
		for (int i=0;i<aaa.length;i++) {
			vector[0]=aaa[i];
			for (int j=0;j<bbb.length;j++) {
				vector[1]=bbb[j];
				for (int k=0;k<ccc.length;k++) {
					vector[2]=ccc[k];
					threeDim
						.setValue(vector, i*j*k);
					count++;
				}
			}
		}
		commitBegin(threeDim);
		logTime("settting " + count + " Values");

		startTime();
		for (int i=0;i<aaa.length;i++) {
			vector[0]=aaa[i];
			for (int j=0;j<bbb.length;j++) {
				vector[1]=bbb[j];
				for (int k=0;k<bbb.length;k++) {
					vector[2]=ccc[k];
					assertEquals(i*j*k, threeDim.getValue(vector), EPSILON);
					count++;
				}
			}
		}
        logTime("getValue (with nulls)");

		commit();
        threeDim.dropTable();
    }

	/**
	 * Setting a value in a storage with fixed dimensions must throw a
	 * {@link FixedDimensionException}.
	 */
    public void testFixed() throws Exception {
        Column[] dims = {
        	createStringColumn("x"), createStringColumn("y"), createStringColumn("z"), createStringColumn("t"), createStringColumn("warp") };
		// true makes the storage's dimensions fixed, which setValue below must reject.
		DBNumericStorage startreck = createDBNumericStorage("STARTRECK", dims, true);


		reset(startreck);

		Object[] vector = { "Kirk", "Spok", "Pickard", "Data", "Worf" };

		try {
			startreck.setValue(vector, 0.0);
			fail("expected FixedDimensionException");
		} catch (FixedDimensionException e) {
			/*ignore*/
		}

    }

    public void testGetValues() throws Exception {
    	doTestGetValues(true);
    }

    public void testGetValuesUncommitted() throws Exception {
    	doTestGetValues(false);
    }

	/**
	 * Fills a 3x3 grid with value a*10+b by index, then checks getValues, which fills into[i] for
	 * coords[i] along the single ALL dimension and returns how many were found. The committed flag
	 * decides whether reads follow a commit or run against uncommitted writes.
	 */
	private void doTestGetValues(boolean committed) throws Exception {
        Column[] dims = { createColumn("a", INTEGER), createIdColumn("b") };
        DBNumericStorage storage = createDBNumericStorage("GET_VALUES", dims, false);

		final int v1 = 1;
		final int v2 = 2;
		final int v3 = 3;
		KnowledgeBase kb = PersistencyLayer.getKnowledgeBase();
		Object[] ACOORDS  = { v1, v2, v3 };
		Object[] BCOORDS = { kb.createID(), kb.createID(), kb.createID() };
		// getValues expects its coords sorted, so the generated ids are sorted first and both
		// coordinate lists are asserted sorted.
		Arrays.sort(BCOORDS);

		assertSorted(Arrays.asList(ACOORDS));  //method constraint: caller has to provide sorted coords
		assertSorted(Arrays.asList(BCOORDS));  //method constraint: caller has to provide sorted coords

		reset(storage);

		begin(storage);

        //fill the range for methods getValues(Object[] vector, Object[] coords, ..)
		Object[] vector = { "0", "0" };

		for (int a=0;a<3;a++) {
			vector[0] = ACOORDS[a];
			for (int b=0;b<3;b++) {
				vector[1] = BCOORDS[b];
				assertTrue(storage.setValue(vector, a*10+b));
			}
		}

		//vector[a:1;b:1]= 11; from setValue!

		//get all values for given a for given coords:

		vector[0] = ACOORDS[1];
		// With a fixed at ACOORDS[1] (index 1), the row read below is 10, 11, 12.
		vector[1] = DimensionalStorage.ALL;
		if (committed) {
			commitBegin(storage);
		}

		double[] into = new double[3];
		// foundSet gets a bit per coords index: set where a row exists, cleared where none does,
		// as later reuses of this BitSet show.
		BitSet foundSet = new BitSet(3);
		int found = storage.getValues(vector, BCOORDS, into, foundSet);
		assertEquals(3, found);

		assertEquals(10., into[0], EPSILON);
		assertTrue(foundSet.get(0));
		assertEquals(11., into[1], EPSILON);
		assertTrue(foundSet.get(1));
		assertEquals(12., into[2], EPSILON);
		assertTrue(foundSet.get(2));

		//get all values for given b for given coords:

		vector[0] = DimensionalStorage.ALL;
		vector[1] = BCOORDS[1];
		Arrays.fill(into, 0);
		// A null found set is accepted; column b = BCOORDS[1] gives 1, 11, 21.
		found = storage.getValues(vector, ACOORDS, into, null);
		assertEquals(3, found);

		assertEquals(1., into[0], EPSILON);
		assertEquals(11., into[1], EPSILON);
		assertEquals(21., into[2], EPSILON);

		//now 11 is removed:
		vector[0] = ACOORDS[1];
		vector[1] = BCOORDS[1];
		assertTrue(storage.setValueAt(vector, null));
		if (committed) {
			commitBegin(storage);
		}

		// 2 equals ACOORDS[1], the same row as before, now with 11 removed.
		vector[0] = 2;
		vector[1] = DimensionalStorage.ALL;
		Arrays.fill(into, 0);
		found = storage.getValues(vector, BCOORDS, into, foundSet);
		assertEquals(2, found);
		assertEquals(10., into[0], EPSILON);
		assertTrue(foundSet.get(0));
		assertEquals(0., into[1], EPSILON);
		// into[1] keeps the 0 it was filled with and its bit is cleared, although the same BitSet
		// had it set from the earlier call.
		assertFalse(foundSet.get(1));
		assertEquals(12., into[2], EPSILON);
		assertTrue(foundSet.get(2));

		vector[0] = DimensionalStorage.ALL;
		vector[1] = BCOORDS[1];
		Arrays.fill(into, 0);
		found = storage.getValues(vector, ACOORDS, into, foundSet);
		assertEquals(2, found);
		assertEquals(1., into[0], EPSILON);
		assertTrue(foundSet.get(0));
		assertEquals(0., into[1], EPSILON);
		assertFalse(foundSet.get(1));
		assertEquals(21., into[2], EPSILON);
		assertTrue(foundSet.get(2));

		//now 01 is removed:

		vector[0] = 1;
		vector[1] = BCOORDS[1];
		assertTrue(storage.setValueAt(vector, null));
		if (committed) {
			commitBegin(storage);
		}

		vector[0] = ACOORDS[1];
		vector[1] = DimensionalStorage.ALL;
		Arrays.fill(into, 0);
		found = storage.getValues(vector, BCOORDS, into, foundSet);
		assertEquals(2, found);
		assertEquals(10., into[0],EPSILON);
		assertTrue(foundSet.get(0));
		assertEquals(0., into[1], EPSILON);
		assertFalse(foundSet.get(1));
		assertEquals(12., into[2], EPSILON);
		assertTrue(foundSet.get(2));

		vector[0] = DimensionalStorage.ALL;
		vector[1] = BCOORDS[1];
		// Filling with 99.99 shows that getValues leaves slots for missing coords untouched
		// instead of zeroing them.
		Arrays.fill(into, 99.99);
		found = storage.getValues(vector, ACOORDS, into, foundSet);
		assertEquals(1, found);
		assertEquals(99.99, into[0], EPSILON);
		assertFalse(foundSet.get(0));
		assertEquals(99.99, into[1], EPSILON);
		assertFalse(foundSet.get(1));
		assertEquals(21., into[2], EPSILON);
		assertTrue(foundSet.get(2));

		//now 21 is removed:

		vector[0] = ACOORDS[2];
		vector[1] = BCOORDS[1];
		assertTrue(storage.setValueAt(vector, null));
		if (committed) {
			commitBegin(storage);
		}

		vector[0] = ACOORDS[1];
		vector[1] = DimensionalStorage.ALL;
		Arrays.fill(into, 0);
		found = storage.getValues(vector, BCOORDS, into, foundSet);
		assertEquals(2, found);
		assertEquals(10., into[0], EPSILON);
		assertTrue(foundSet.get(0));
		assertEquals(0., into[1], EPSILON);
		assertFalse(foundSet.get(1));
		assertEquals(12., into[2], EPSILON);
		assertTrue(foundSet.get(2));

		vector[0] = DimensionalStorage.ALL;
		vector[1] = BCOORDS[1];
		Arrays.fill(into, 0);
		found = storage.getValues(vector, ACOORDS, into, foundSet);
		// Every cell in column BCOORDS[1] is now removed, so none is found and all bits are
		// cleared.
		assertEquals(0, found);
		assertEquals(0., into[0], EPSILON);
		assertFalse(foundSet.get(0));
		assertEquals(0., into[1], EPSILON);
		assertFalse(foundSet.get(1));
		assertEquals(0., into[2], EPSILON);
		assertFalse(foundSet.get(2));


		commit();

        storage.dropTable();
    }

	public void testGetValuesOver() throws Exception {
		doGetValuesOver(true);
	}

	public void testGetValuesOverUncommitted() throws Exception {
		doGetValuesOver(false);
	}

	/**
	 * Like doTestGetValues but with integer coordinates 1..3 in both dimensions (value a*10+b),
	 * asking for coords that are a subset of, or reach beyond, the stored ones.
	 */
	private void doGetValuesOver(boolean committed) throws Exception {
        Column[] dims = { createColumn("a", INTEGER), createColumn("b", INTEGER) };
        DBNumericStorage storage = createDBNumericStorage("GET_VALUES_OVER", dims, false);

		final int v0 = 0;
		final int v1 = 1;
		final int v2 = 2;
		final int v3 = 3;
		final int v4 = 4;

		reset(storage);

		begin(storage);

        //fill the range for methods getValues(Object[] vector, Object[] coords, ..)
		Object[] vector = { v0, v0 };

		for (int a=1;a<=3;a++) {
			vector[0] = a;
			for (int b=1;b<=3;b++) {
				vector[1] = b;
				assertTrue(storage.setValue(vector, a*10+b));
			}
		}

		//get all values for given a for given coords:

		vector[0] = v2;
		vector[1] = DimensionalStorage.ALL;
		if (committed) {
			commitBegin(storage);
		}

		double[] into = new double[2];
		BitSet foundSet = new BitSet(2);
		Object[] coords = { v1, v2 };
		int found = storage.getValues(vector, coords, into, foundSet);
		assertEquals(2, found);

		assertEquals((double) v2*10 + v1, into[0], EPSILON);
		assertTrue(foundSet.get(0));
		assertEquals((double) v2*10 + v2, into[1], EPSILON);
		assertTrue(foundSet.get(1));

		// Coordinate 4 has no row: 3 are found and into[3] keeps its initial 0.
		coords = new Object[] { v1, v2, v3, v4, };
		into = new double[4];
		foundSet = new BitSet(4);
		found = storage.getValues(vector, coords, into, foundSet);
		assertEquals(3, found);

		assertEquals((double) v2*10 + v1, into[0], EPSILON);
		assertTrue(foundSet.get(0));
		assertEquals((double) v2*10 + v2, into[1], EPSILON);
		assertTrue(foundSet.get(1));
		assertEquals((double) v2*10 + v3, into[2], EPSILON);
		assertTrue(foundSet.get(2));
		assertEquals(0., into[3], EPSILON);
		assertFalse(foundSet.get(3));

		vector[1] = v2;
		// Removes cell (2,2) so the reads below hit a gap in the middle of the row.
		storage.setValueAt(vector, null);
		vector[1] = DimensionalStorage.ALL;
		if (committed) {
			commitBegin(storage);
		}

		into = new double[2];
		foundSet = new BitSet(2);
		coords = new Object[] { v1, v2 };
		found = storage.getValues(vector, coords, into, foundSet);
		assertEquals(1, found);

		assertEquals((double) v2*10 + v1, into[0], EPSILON);
		assertTrue(foundSet.get(0));
		assertEquals(0, into[1], EPSILON);
		assertFalse(foundSet.get(1));

		coords = new Object[] { v1, v3 };
		Arrays.fill(into, 0);
		found = storage.getValues(vector, coords, into, foundSet);
		assertEquals(2, found);

		assertEquals((double) v2*10 + v1, into[0], EPSILON);
		assertTrue(foundSet.get(0));
		assertEquals((double) v2*10 + v3, into[1], EPSILON);
		assertTrue(foundSet.get(1));

		// Coords need not start at the lowest stored value; 2 is missing and 3 gives 23.
		coords = new Object[] { 2, 3 };
		Arrays.fill(into, 0);
		found = storage.getValues(vector, coords, into, foundSet);
		assertEquals(1, found);

		assertEquals(0, into[0], EPSILON);
		assertFalse(foundSet.get(0));
		assertEquals((double) v2*10 + v3, into[1], EPSILON);
		assertTrue(foundSet.get(1));

		commit();

        storage.dropTable();
	}

	public void testSetValues() throws Exception {
		doTestSetValues(true);
	}

	public void testSetValuesUncommitted() throws Exception {
		doTestSetValues(false);
	}

	/**
	 * setValues(vector, koords, values, set) writes values[i] at koords[i] where bit i is set and
	 * leaves no value where it is clear, as the null checks after each pass show.
	 */
	private void doTestSetValues(boolean committed) throws Exception {
        Column[] dims = { createColumn("a", INTEGER), createColumn("b", INTEGER) };
        DBNumericStorage storage = createDBNumericStorage("SET_VALUES", dims, false);

		final int v0 = 0;
		final int v1 = 1;
		final int v2 = 2;

		reset(storage);

		{
			Object[] vector = {v0, DimensionalStorage.ALL};
			Object[] koords = {v0, v1, v2};
			double[] values = {11d, 22d, 33d};
			BitSet set = new BitSet(values.length);

			begin(storage);

			// Each row a gets only bit a set, so only the diagonal is written: (0,0)=11, (1,1)=22,
			// (2,2)=33.
			for (int a=0;a<3;a++) {
				vector[0] = a;
				set.clear();
				set.set(a);
				storage.setValues(vector, koords, values, set);
			}

			if (committed) {
				commitBegin(storage);
			}

			vector[0] = 0;
			vector[1] = 0;
			assertEquals(11, storage.getValue(vector), EPSILON);
			vector[0] = 1;
			vector[1] = 1;
			assertEquals(22, storage.getValue(vector), EPSILON);
			vector[0] = 2;
			vector[1] = 2;
			assertEquals(33, storage.getValue(vector), EPSILON);
			vector[0] = 0;
			vector[1] = 1;
			assertNull(storage.getValueAt(vector));
			vector[0] = 0;
			vector[1] = 2;
			assertNull(storage.getValueAt(vector));
			vector[0] = 1;
			vector[1] = 0;
			assertNull(storage.getValueAt(vector));
			vector[0] = 1;
			vector[1] = 2;
			assertNull(storage.getValueAt(vector));
			vector[0] = 2;
			vector[1] = 0;
			assertNull(storage.getValueAt(vector));
			vector[0] = 2;
			vector[1] = 1;
			assertNull(storage.getValueAt(vector));

			vector[1] = DimensionalStorage.ALL;

			// Now every bit except a is set: the diagonal cells are removed and all off-diagonal
			// cells get values[b], e.g. (1,0)=11 and (0,2)=33.
			for (int a=0;a<3;a++) {
				vector[0] = a;
				set.set(0,3);
				set.clear(a);
				storage.setValues(vector, koords, values, set);
			}

			if (committed) {
				commitBegin(storage);
			}

			vector[0] = 0;
			vector[1] = 0;
			assertNull(storage.getValueAt(vector));
			vector[0] = 1;
			vector[1] = 1;
			assertNull(storage.getValueAt(vector));
			vector[0] = 2;
			vector[1] = 2;
			assertNull(storage.getValueAt(vector));

			vector[0] = 0;
			vector[1] = 1;
			assertEquals(22, storage.getValue(vector), EPSILON);
			vector[0] = 0;
			vector[1] = 2;
			assertEquals(33, storage.getValue(vector), EPSILON);
			vector[0] = 1;
			vector[1] = 0;
			assertEquals(11, storage.getValue(vector), EPSILON);
			vector[0] = 1;
			vector[1] = 2;
			assertEquals(33, storage.getValue(vector), EPSILON);
			vector[0] = 2;
			vector[1] = 0;
			assertEquals(11, storage.getValue(vector), EPSILON);
			vector[0] = 2;
			vector[1] = 1;
			assertEquals(22, storage.getValue(vector), EPSILON);
			commit();
		}
	}

	/**
	 * Shared factory for a double-valued storage. With auto-id storage the table name gets the
	 * suffix "_AUTO_ID", so both variants use different tables; the versioned flag also comes from
	 * TLPerfSetup.
	 */
	public static DBNumericStorage createDBNumericStorage(String aTblName, Column[] dimensions,
			boolean isFixed)
	        throws SQLException {
		boolean autoIdStorage = TLPerfSetup.isAutoIdStorage();
		if (autoIdStorage) {
			aTblName = aTblName + "_AUTO_ID";
		}

		return new DBNumericStorage(CREATE_ALWAYS_FAIL_IMMEDIATELY,
			configDoubleValue(DBNumericStorage.class, "default", aTblName, dimensions, createSingleDoubleValueColumn(),
				isFixed, TLPerfSetup.isVersionedStorage(), autoIdStorage));
    }

    /**
     * Runs the tests inside the setup built by TLPerfSetup for this class.
     */
    public static Test suite() {
        return TLPerfSetup.createTLPerfSetup(TestDBNumericStorage.class);
    }
}
