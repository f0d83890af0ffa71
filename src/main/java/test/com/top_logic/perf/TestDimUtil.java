package test.com.top_logic.perf;

import com.top_logic.perf.DimUtil;
import com.top_logic.perf.DimensionFault;
import com.top_logic.perf.DimensionalStorage;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import test.com.top_logic.basic.BasicTestCase;

/**
 * Tests the methods of the {@link DimUtil} class.
 */
public class TestDimUtil extends TestCase {

	/** Creates a new {@link TestDimUtil}. */
	public TestDimUtil(String aName) {
		super(aName);
	}

	/**
	 * DimensionalStorage.ALL plays the role of null here; nullPos gives the index of the first
	 * ALL, for example {"x", "y", ALL} gives 2. An empty vector or one without ALL is a
	 * DimensionFault.
	 */
	public void testNullPos() {
		// test too small vector
		try {
			DimUtil.nullPos(new Object[0]);
			fail("Expected DimensionFault");
		} catch (DimensionFault e) {
			// ok
		}

		// test all null
		assertEquals(0, DimUtil.nullPos(new Object[] { DimensionalStorage.ALL, DimensionalStorage.ALL, DimensionalStorage.ALL }));

		// test nulls in second part
		assertEquals(2, DimUtil.nullPos(new Object[] { "x", "y", DimensionalStorage.ALL }));

		// test no nulls at all
		try {
			DimUtil.nullPos(new Object[] { "x", "y", "z" });
			fail("Expected DimensionFault");
		} catch (DimensionFault e) {
			// ok
		}
	}

	/**
	 * Counts ALL entries; an empty vector simply gives 0, with no fault.
	 */
	public void testNullCount() {
		// test no null at all
		assertEquals(0, DimUtil.nullCount(new Object[0]));

		// test all null
		assertEquals(3, DimUtil.nullCount(new Object[] { DimensionalStorage.ALL, DimensionalStorage.ALL, DimensionalStorage.ALL }));

		// test some null values
		assertEquals(2, DimUtil.nullCount(new Object[] { DimensionalStorage.ALL, "x", DimensionalStorage.ALL }));
	}

	/**
	 * An empty vector yields null; otherwise the expected result lists ALL positions, for example
	 * {ALL, "x", ALL} gives {0, 2}.
	 */
	public void testOrderIndex() {
		// test too small array
		assertNull(DimUtil.orderIndex(new Object[0]));

		// test null at first part
		BasicTestCase.arrayEquals(
				new int[]{0, 1, 2},
				DimUtil.orderIndex(new Object[]{DimensionalStorage.ALL, DimensionalStorage.ALL, DimensionalStorage.ALL}));

		// test null at second part
		BasicTestCase.arrayEquals(
				new int[]{0, 2},
				DimUtil.orderIndex(new Object[]{DimensionalStorage.ALL, "x", DimensionalStorage.ALL}));

	}

	public static Test suite() { 
		return new TestSuite(TestDimUtil.class);
	}
}
