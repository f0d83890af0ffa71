package test.com.top_logic.perf;

import com.top_logic.base.time.DayRange;
import com.top_logic.base.time.TimeRangeIterator;
import com.top_logic.basic.config.InstantiationContext;
import com.top_logic.basic.config.SimpleInstantiationContext;
import com.top_logic.basic.time.CalendarUtil;
import com.top_logic.knowledge.service.CommitHandler;
import com.top_logic.knowledge.service.KnowledgeBaseFactory;
import com.top_logic.perf.DimensionFault;
import com.top_logic.perf.DimensionalStorage;
import com.top_logic.perf.db.DBStorage;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import junit.framework.Test;

import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.perf.db.AbstractStorageTestCase;

/**
 * Tests the {@link DBStorage} implementation.
 */
public class TestDimensionalStorage extends BasicTestCase {

	public TestDimensionalStorage(String aName) {
		super(aName);
	}

	public void testSetValueAt() throws Exception {
		DBStorage storage = this.getTestStorage();
		// clear the tables first
		AbstractStorageTestCase.reset(storage);
		assertEquals("Wrong number of dimensions", 3, storage.getNumDimensions());

		Object value;
		Object[] coordinate;
		// Call with null group is not possible
		coordinate = null;
		value = "";
		// The value class must match the configured String value type, or the calls below would
		// fail for another reason.
		assertTrue(storage.isSupported(value.getClass()));
		try {
			storage.setValueAt(coordinate, value);
			fail("Null is not an allowed coordinate");
		} catch (Exception ex) {
			// expected
		}

		// allow editing of the following
		begin(storage);

		// Call with group that is too long. Unclear what to do
		// The last element is the plan/actual boolean (a bit brittle but ...)
		coordinate = new Object[4];
		// Four null entries for three dimensions must go through without an exception.
		storage.setValueAt(coordinate, value);
		// too short group does not work because it is not clear what to set
		coordinate = new Object[2];
		try {
			// Two entries for three dimensions: reading the missing third entry is expected to go
			// out of bounds.
			storage.setValueAt(coordinate, value);
			fail("coordinate is too small, what to set??");
		} catch (ArrayIndexOutOfBoundsException ex) {
			// expected
		}

		// disable editing
		commit(storage);
	}

    public void testGetTimeRangeIterator() throws Exception {
        Object[] vector;

        DimensionalStorage storage = this.getTestStorage();
        assertEquals("Wrong number of dimensions", 3, storage.getNumDimensions());

		// final element is a boolean, so it cannot be an ALL
		vector = new Object[] { "id0", "aDate", "p"};
		// A DimensionFault is tolerated here because the vector contains no ALL entry.
		try {
			storage.getTimeRangeIterator(vector);
		} catch (DimensionFault ex) {
			// expected
		}
		// last element plan/actual not a date
		vector[2] = DimensionalStorage.ALL;
		// The result follows the first ALL position and timeRanges {null, days, null}: position 2
		// gives null, position 1 gives the day range, position 0 gives null again.
		assertNull(storage.getTimeRangeIterator(vector));
		// time dimension is ALL
		vector[1] = DimensionalStorage.ALL;
		assertNotNull(storage.getTimeRangeIterator(vector));
		// other dimensions are also ALL
		vector[0] = DimensionalStorage.ALL;
		assertNull(storage.getTimeRangeIterator(vector));

        // Vector must not be null.
        try {
            storage.getTimeRangeIterator(null);
            fail("Expected NullPointerException");
        } catch (NullPointerException e) {
            // expected
        }
        
        // Vector must not be empty.
        try {
            storage.getTimeRangeIterator(new Object[] { });
            fail("Expected DimensionalException");
        } catch (DimensionFault e) {
            // expected
        }
        
        // Vector longer than the number of dimensions.
        try {
            // The only ALL sits at index 4, beyond the three time ranges, so the lookup goes out
            // of bounds.
            storage.getTimeRangeIterator(new Object[] { "notNull", "notNull", "notNull", "notNull", DimensionalStorage.ALL });
            fail("Expected ArrayIndexOutOfBoundsException");
        } catch (ArrayIndexOutOfBoundsException e) {
            // expected
        }
        
	}

	public void testGetValueAt() throws Exception {
		Object[] coordinate;
		DBStorage storage = this.getTestStorage();
		// clear the tables first
		AbstractStorageTestCase.reset(storage);
		assertEquals("Wrong number of dimensions", 3, storage.getNumDimensions());

		// Null coordinate
		coordinate = null;
		try {
			storage.getValueAt(coordinate);
			fail("Null is not an allowed argument");
		} catch (Exception ex) {
			// expected
		}

		// Test too long vector
		coordinate = new Object[4];
		// Reading a four-element all-null coordinate must not throw.
		storage.getValueAt(coordinate);

		// Vector matching the number of dimensions.
		coordinate = new Object[3];
		storage.getValueAt(coordinate);

	}

	/**
	 * Creates the three-dimensional storage under test.
	 */
	private DBStorage getTestStorage() throws Exception {
		// Not fixed and unversioned; the argument order is (isFixed, versioned).
		return TestedDBStorage.newInstance(false, false);
	}

	/**
	 * Sub class with a restricted time dimension.
	 */
	public static class TestedDBStorage extends DBStorage {
		/** the three dimension for this storage */
		protected static Config.Column[] DIMS = new Config.Column[] {
				createStringColumn("someId"),
				createStringColumn("days"), DBStorage.PLAN_ACTUAL_DIM };

		/** Create a {@link DBStorage} with the given dimensions. */
		public TestedDBStorage(InstantiationContext context, Config config) throws SQLException {
			super(context, config);
            // Set after the super constructor; only index 1, the "days" dimension, gets a range,
            // matching the order of DIMS.
            this.timeRanges = new TimeRangeIterator[] { null, createDayRange(44), null };
		}

		/**
		 * Factory method for a {@link DBStorage}
		 */
		static TestedDBStorage newInstance (boolean isFixed, boolean versioned) throws SQLException {
			// Does not consult TLPerfSetup, so this storage stays the same under all four
			// storage-type setups.
			Config config = DBStorage.configNoAutoId(
				TestedDBStorage.class, "default", "THREE_DIM", DIMS, createSingleStringValueColumn(), String.class, isFixed, versioned);
			return new TestedDBStorage(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,config);
		}
	}

    /**
     * Create a new {@link DayRange} for number of days from current time.
     * 
     * @param days
     *            number of days from this day. {@link Calendar#add(int, int)} is used.
     */
    protected static DayRange createDayRange(int days) {
		DayRange theRange = new DayRange();
		Calendar cal = CalendarUtil.createCalendar(Locale.US);
		Date today = cal.getTime();
		// DAY_OF_YEAR addition rolls over into the next year, so 44 days from late December still
		// gives a valid end date.
		cal.add(Calendar.DAY_OF_YEAR, days);
		Date nextDay = cal.getTime();
        theRange.init(Locale.US, today, nextDay);
		return theRange;
	}

    static void commit(DBStorage storage) {
        // Commits the default knowledge base, the same handler begin passed to the storage; an
        // unsuccessful commit fails the test.
        assertTrue(KnowledgeBaseFactory.getInstance().getDefaultKnowledgeBase().commit());
    }

    static void begin(DBStorage storage) {
        // The default knowledge base must be a CommitHandler, otherwise this cast throws a
        // ClassCastException.
        storage.begin((CommitHandler) KnowledgeBaseFactory.getInstance().getDefaultKnowledgeBase());
    }

	/** Create a test suite for this test case. */
	public static Test suite() {
		return TLPerfSetup.createTLPerfSetup(TestDimensionalStorage.class);
	}

}
