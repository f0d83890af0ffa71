/*
 * Checks the storage service against a fixed grid of 27 TestRating objects. setUp creates three
 * items, orders, indicators and details, and one rating per item, order and indicator combination.
 * Each test builds TestStorageSelector instances and checks selection, containment and the cnt,
 * min, max, avg and sum functions, and tearDown deletes the data again. Per item, orders 1 and 2
 * carry values 1 to 6, while order 3 carries 7, 8 and null and also has details, so every expected
 * count and aggregate follows from that grid. Data changes run in the system context inside a
 * transaction, and suite starts the storage service module on a single knowledge base.
 */
package test.com.top_logic.perf.services.storages;

import com.top_logic.basic.col.SetBuilder;
import com.top_logic.basic.func.IGenericFunction;
import com.top_logic.basic.module.BasicRuntimeModule;
import com.top_logic.basic.util.Computation;
import com.top_logic.element.model.DynamicModelService;
import com.top_logic.knowledge.objects.KnowledgeObject;
import com.top_logic.knowledge.service.HistoryUtils;
import com.top_logic.knowledge.service.KnowledgeBase;
import com.top_logic.knowledge.service.PersistencyLayer;
import com.top_logic.knowledge.service.Transaction;
import com.top_logic.knowledge.wrap.WrapperFactory;
import com.top_logic.perf.services.storages.StorageService;
import com.top_logic.perf.services.storages.functions.AbstractStorageAggregation;
import com.top_logic.util.TLContext;

import java.util.Collections;
import java.util.List;

import junit.framework.Test;
import junit.textui.TestRunner;

import test.com.top_logic.TLTestSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.KBSetup;
import test.com.top_logic.perf.services.storages.model.TestDetail;
import test.com.top_logic.perf.services.storages.model.TestIndicator;
import test.com.top_logic.perf.services.storages.model.TestItem;
import test.com.top_logic.perf.services.storages.model.TestOrder;
import test.com.top_logic.perf.services.storages.model.TestRating;
import test.com.top_logic.perf.services.storages.model.TestStorageServiceFactory;

/**
 * Unit test for {@link StorageService}.
 */
@SuppressWarnings("javadoc")
public class TestStorageService extends BasicTestCase {

	/**
	 * Type name passed to newSelector; the cast to TestStorageSelector in each test relies on the
	 * service returning that selector interface for this type.
	 */
	private static final String TYPE_RATING = "test.storage.model:TestRating";

	/**
	 * setUp creates the model objects under these names, and the get helpers and tearDown find
	 * them again through the name attribute.
	 */
	private static final String ORDER_1 = "order-1";

	private static final String ORDER_2 = "order-2";

	private static final String ORDER_3 = "order-3";

	private static final String INDICATOR_1 = "indicator-1";

	private static final String INDICATOR_2 = "indicator-2";

	private static final String INDICATOR_3 = "indicator-3";

	private static final String ITEM_1 = "target-1";

	private static final String ITEM_2 = "target-2";

	private static final String ITEM_3 = "target-3";

	private static final String DETAIL_1 = "detail-1";
	
	private static final String DETAIL_2 = "detail-2";

	private static final String DETAIL_3 = "detail-3";

	/**
	 * Test the creation of some storage selectors.
	 */
	public void testConfiguration() {
		StorageService service = StorageService.getInstance();

		// A selector for a configured type must be created.
		TestStorageSelector ratings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		assertNotNull(ratings);

		// newSelector with an unknown type name is expected to throw IllegalArgumentException,
		// which the catch accepts.
		try {
			/* Set selector is not defined. */
			service.newSelector("None");
		} catch (IllegalArgumentException ex) {
			/* Ok. */
		}
	}

	/**
	 * Test the selection of historic values for a storage selector.
	 */
	public void testSelectHistoric() {
		// Historic selection needs a versioned knowledge base; without history the test returns at
		// once, without checks.
		if (!PersistencyLayer.getKnowledgeBase().getHistoryManager().hasHistory()) {
			// Only for instances with a history
			return;
		}
		StorageService service = StorageService.getInstance();

		TestStorageSelector all = (TestStorageSelector) service.newSelector(TYPE_RATING);
		// Selects as of the last revision; with no dimension set, all 27 ratings (3 items x 3
		// orders x 3 indicators) are expected.
		all.setRevision(HistoryUtils.getLastRevision());
		List<TestRating> list = service.select(all);
		assertEquals(27, list.size());

		TestStorageSelector order = (TestStorageSelector) service.newSelector(TYPE_RATING);
		order.setRevision(HistoryUtils.getLastRevision());
		// One order leaves 3 items x 3 indicators = 9 ratings.
		order.setOrders(Collections.singleton(getOrder(ORDER_1)));
		List<TestRating> list2 = service.select(order);
		assertEquals(9, list2.size());

		TestStorageSelector orderAndIndicator = (TestStorageSelector) service.newSelector(TYPE_RATING);
		orderAndIndicator.setRevision(HistoryUtils.getLastRevision());
		// Restrictions in different dimensions combine: 2 orders x 2 indicators x 3 items = 12
		// expected ratings.
		orderAndIndicator.setOrders(new SetBuilder().add(getOrder(ORDER_1)).add(getOrder(ORDER_2)).toSet());
		orderAndIndicator.setIndicators(
				new SetBuilder().add(getIndicator(INDICATOR_1)).add(getIndicator(INDICATOR_2)).toSet());
		List<TestRating> list3 = service.select(orderAndIndicator);
		assertEquals(12, list3.size());

		TestStorageSelector detail = (TestStorageSelector) service.newSelector(TYPE_RATING);
		detail.setRevision(HistoryUtils.getLastRevision());
		// Null stands for no detail: orders 1 and 2 have none (18 ratings), and detail-1 adds one
		// order-3 rating per item (3), giving 21.
		detail.setDetails(new SetBuilder().add(null).add(getDetail(DETAIL_1)).toSet());
		List<TestRating> list4 = service.select(detail);
		assertEquals(21, list4.size());

		TestStorageSelector value = (TestStorageSelector) service.newSelector(TYPE_RATING);
		value.setRevision(HistoryUtils.getLastRevision());
		// Null matches the three indicator-3 ratings of order 3, and 8 matches the three
		// indicator-2 ratings of order 3, giving 6.
		value.setValues(new SetBuilder().add(null).add(8).toSet());
		List<TestRating> list5 = service.select(value);
		assertEquals(6, list5.size());
	}

	/**
	 * Test the selection of current values for a storage selector.
	 */
	public void testSelectCurrent() {
		// Runs with system rights; the rating created below is never committed, because finally
		// rolls the transaction back.
		TLContext.inSystemContext(TestStorageService.class, new Computation<Void>() {
			@Override
			public Void run() {
				KnowledgeBase kbase = PersistencyLayer.getKnowledgeBase();
				Transaction tx = kbase.beginTransaction();
				try {
					DynamicModelService modelSvc = DynamicModelService.getInstance();
					TestStorageServiceFactory factory = (TestStorageServiceFactory) modelSvc.getFactory("test.storage.model");

					TestItem item = getItem(ITEM_1);
					TestOrder order = getOrder(ORDER_1);
					TestIndicator indicator = getIndicator(INDICATOR_1);
					TestDetail detail = getDetail(DETAIL_1);
					// 128 does not occur in the setup data, so any match can only be the rating
					// created here.
					Integer value = Integer.valueOf(128);
					factory.createRating(item, order, indicator, detail, value);

					StorageService storageSvc = StorageService.getInstance();
					TestStorageSelector selector = (TestStorageSelector) storageSvc.newSelector(TYPE_RATING);
					selector.setItems(Collections.singleton(item));
					selector.setOrders(Collections.singleton(order));
					selector.setIndicators(Collections.singleton(indicator));
					selector.setDetails(Collections.singleton(detail));
					selector.setValues(Collections.singleton(value));

					// Every dimension is restricted to the new rating's values, so the selection
					// inside the open transaction is expected to find exactly that one rating.
					assertEquals(1, storageSvc.select(selector).size());
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				} finally {
					tx.rollback();
				}
				return null;
			}
		});

	}

	/**
	 * Test the {@link StorageService#contains(com.top_logic.perf.services.storages.StorageSelector)}
	 * method.
	 */
	public void testContains() {
		StorageService service = StorageService.getInstance();

		TestStorageSelector allRatings = (TestStorageSelector) service.newSelector(TYPE_RATING);

		// Unrestricted, the selector covers the 27 ratings from setUp.
		assertTrue(service.contains(allRatings));

		TestStorageSelector order1Ratings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		order1Ratings.setOrders(Collections.singleton(getOrder(ORDER_1)));
		assertTrue(service.contains(order1Ratings));

		TestStorageSelector noRatings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		// No rating has the value 128, so contains must report false.
		noRatings.setValues(Collections.singleton(Integer.valueOf(128)));
		assertFalse(service.contains(noRatings));
	}

	/**
	 * Test the count function.
	 */
	public void testCount() {
		StorageService service = StorageService.getInstance();
		// Aggregation functions are fetched from the service by short name.
		IGenericFunction<Number> count = service.getFunction("cnt");

		TestStorageSelector allRatings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		// 27 ratings in total, 9 of them for order-1; count is compared with Integer values, while
		// the other aggregates are compared with Double.
		assertEquals(Integer.valueOf(27), count.invoke(allRatings));

		TestStorageSelector order1Ratings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		order1Ratings.setOrders(Collections.singleton(getOrder(ORDER_1)));
		assertEquals(Integer.valueOf(9), count.invoke(order1Ratings));
	}

	/**
	 * Test the min function.
	 */
	public void testMin() {
		StorageService service = StorageService.getInstance();
		IGenericFunction<Number> min = service.getFunction("min");

		TestStorageSelector allRatings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		// The smallest value is 1. Order-3 holds only 7, 8 and null per item, so the expected 7
		// shows that the null value is not taken as a minimum.
		assertEquals(Double.valueOf(1.0d), min.invoke(allRatings));

		TestStorageSelector order3Ratings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		order3Ratings.setOrders(Collections.singleton(getOrder(ORDER_3)));
		assertEquals(Double.valueOf(7.0d), min.invoke(order3Ratings));

		TestStorageSelector noRatings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		noRatings.setValues(Collections.singleton(Integer.valueOf(128)));
		// An empty selection yields null rather than a number.
		assertNull(min.invoke(noRatings));

		// Restricting the aggregation to the item attribute, which holds model objects, is
		// expected to throw IllegalArgumentException.
		try {
			((AbstractStorageAggregation) min).attribute("item").invoke(noRatings);
			fail("Fail on non-numeric properties");
		} catch (IllegalArgumentException ex) {
			/* Ok. */
		}
	}

	/**
	 * Test the max function.
	 */
	public void testMax() {
		StorageService service = StorageService.getInstance();
		IGenericFunction<Number> max = service.getFunction("max");

		TestStorageSelector allRatings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		// 8 is the largest value; order-1 holds 1, 2 and 3 per item, so its maximum is 3.
		assertEquals(Double.valueOf(8.0d), max.invoke(allRatings));

		TestStorageSelector order1Ratings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		order1Ratings.setOrders(Collections.singleton(getOrder(ORDER_1)));
		assertEquals(Double.valueOf(3.0d), max.invoke(order1Ratings));

		TestStorageSelector noRatings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		noRatings.setValues(Collections.singleton(Integer.valueOf(128)));
		assertNull(max.invoke(noRatings));

		try {
			((AbstractStorageAggregation) max).attribute("item").invoke(noRatings);
			fail("Fail on non-numeric properties");
		} catch (IllegalArgumentException ex) {
			/* Ok. */
		}
	}

	/**
	 * Test the average function.
	 */
	public void testAvg() {
		StorageService service = StorageService.getInstance();
		IGenericFunction<Number> avg = service.getFunction("avg");

		TestStorageSelector allRatings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		// Each item contributes 1+2+...+8 = 36, so the values sum to 108, and the expected 4.0
		// equals 108 divided by all 27 ratings. For order-1, (1+2+3) x 3 = 18 over 9 ratings gives
		// 2.0.
		assertEquals(Double.valueOf(4.0d), avg.invoke(allRatings));

		TestStorageSelector order1Ratings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		order1Ratings.setOrders(Collections.singleton(getOrder(ORDER_1)));
		assertEquals(Double.valueOf(2.0d), avg.invoke(order1Ratings));

		TestStorageSelector noRatings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		noRatings.setValues(Collections.singleton(Integer.valueOf(128)));
		assertNull(avg.invoke(noRatings));

		try {
			((AbstractStorageAggregation) avg).attribute("item").invoke(noRatings);
			fail("Fail on non-numeric properties");
		} catch (IllegalArgumentException ex) {
			/* Ok. */
		}
	}

	/**
	 * Test the sum function.
	 */
	public void testSum() {
		StorageService service = StorageService.getInstance();
		IGenericFunction<Number> sum = service.getFunction("sum");

		TestStorageSelector allRatings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		// 36 per item x 3 items = 108; order-1 contributes 1+2+3 = 6 per item, 18 in all.
		assertEquals(Double.valueOf(108.0d), sum.invoke(allRatings));

		TestStorageSelector order1Ratings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		order1Ratings.setOrders(Collections.singleton(getOrder(ORDER_1)));
		assertEquals(Double.valueOf(18.0d), sum.invoke(order1Ratings));

		TestStorageSelector noRatings = (TestStorageSelector) service.newSelector(TYPE_RATING);
		noRatings.setValues(Collections.singleton(Integer.valueOf(128)));
		assertNull(sum.invoke(noRatings));

		try {
			((AbstractStorageAggregation) sum).attribute("item").invoke(noRatings);
			fail("Fail on non-numeric properties");
		} catch (IllegalArgumentException ex) {
			/* Ok. */
		}
	}

	/**
	 * Finds the persistent object of the named type whose name attribute equals the argument, and
	 * returns its wrapper cast to the model interface.
	 */
	protected TestItem getItem(String name) {
		KnowledgeObject item = (KnowledgeObject) PersistencyLayer.getKnowledgeBase()
				.getObjectByAttribute("TestItem", "name", name);
		return (TestItem) WrapperFactory.getWrapper(item);
	}

	/**
	 * Same lookup for orders, used by most tests to build selector restrictions.
	 */
	protected TestOrder getOrder(String name) {
		KnowledgeObject order = (KnowledgeObject) PersistencyLayer.getKnowledgeBase()
				.getObjectByAttribute("TestOrder", "name", name);
		return (TestOrder) WrapperFactory.getWrapper(order);
	}

	/**
	 * Same lookup for indicators.
	 */
	protected TestIndicator getIndicator(String name) {
		KnowledgeObject indicator = (KnowledgeObject) PersistencyLayer.getKnowledgeBase()
				.getObjectByAttribute("TestIndicator", "name", name);
		return (TestIndicator) WrapperFactory.getWrapper(indicator);
	}

	/**
	 * Same lookup for details.
	 */
	protected TestDetail getDetail(String name) {
		KnowledgeObject detail = (KnowledgeObject) PersistencyLayer.getKnowledgeBase()
				.getObjectByAttribute("TestDetail", "name", name);
		return (TestDetail) WrapperFactory.getWrapper(detail);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Creates the grid in one transaction in system context, using the factory registered for
		// the test.storage.model module.
		TLContext.inSystemContext(TestStorageService.class, new Computation<Void>() {
			@Override
			public Void run() {
				DynamicModelService service = DynamicModelService.getInstance();
				TestStorageServiceFactory factory = (TestStorageServiceFactory) service.getFactory("test.storage.model");
				KnowledgeBase kbase = PersistencyLayer.getKnowledgeBase();
				Transaction tx = kbase.beginTransaction();
				try {
					TestOrder order1 = factory.createOrder(ORDER_1);
					TestOrder order2 = factory.createOrder(ORDER_2);
					TestOrder order3 = factory.createOrder(ORDER_3);

					TestIndicator indicator1 = factory.createIndicator(INDICATOR_1);
					TestIndicator indicator2 = factory.createIndicator(INDICATOR_2);
					TestIndicator indicator3 = factory.createIndicator(INDICATOR_3);

					TestItem item1 = factory.createItem(ITEM_1);
					TestItem item2 = factory.createItem(ITEM_2);
					TestItem item3 = factory.createItem(ITEM_3);

					TestDetail detail1 = factory.createDetail(DETAIL_1);
					TestDetail detail2 = factory.createDetail(DETAIL_2);
					TestDetail detail3 = factory.createDetail(DETAIL_3);

					// Create ratings covering all configurations
					factory.createRating(item1, order1, indicator1, null, 1);
					factory.createRating(item1, order1, indicator2, null, 2);
					factory.createRating(item1, order1, indicator3, null, 3);
					factory.createRating(item1, order2, indicator1, null, 4);
					factory.createRating(item1, order2, indicator2, null, 5);
					factory.createRating(item1, order2, indicator3, null, 6);
					factory.createRating(item1, order3, indicator1, detail1, 7);
					factory.createRating(item1, order3, indicator2, detail2, 8);
					factory.createRating(item1, order3, indicator3, detail3, null);
					factory.createRating(item2, order1, indicator1, null, 1);
					factory.createRating(item2, order1, indicator2, null, 2);
					factory.createRating(item2, order1, indicator3, null, 3);
					factory.createRating(item2, order2, indicator1, null, 4);
					factory.createRating(item2, order2, indicator2, null, 5);
					factory.createRating(item2, order2, indicator3, null, 6);
					factory.createRating(item2, order3, indicator1, detail1, 7);
					factory.createRating(item2, order3, indicator2, detail2, 8);
					factory.createRating(item2, order3, indicator3, detail3, null);
					factory.createRating(item3, order1, indicator1, null, 1);
					factory.createRating(item3, order1, indicator2, null, 2);
					factory.createRating(item3, order1, indicator3, null, 3);
					factory.createRating(item3, order2, indicator1, null, 4);
					factory.createRating(item3, order2, indicator2, null, 5);
					factory.createRating(item3, order2, indicator3, null, 6);
					factory.createRating(item3, order3, indicator1, detail1, 7);
					factory.createRating(item3, order3, indicator2, detail2, 8);
					factory.createRating(item3, order3, indicator3, detail3, null);
					// Committing makes the grid visible to the tests, including the historic
					// selection at the last revision.
					tx.commit();
				} catch (Exception ex) {
					// A failure while creating data aborts setUp as a RuntimeException.
					throw new RuntimeException(ex);
				} finally {
					tx.rollback();
				}
				return null;
			}
		});
	}

	@Override
	protected void tearDown() throws Exception {
		// Removes the setUp data in one system transaction so that each test starts from the same
		// grid.
		TLContext.inSystemContext(TestStorageService.class, new Computation<Void>() {
			@Override
			public Void run() {
				KnowledgeBase kbase = PersistencyLayer.getKnowledgeBase();
				Transaction tx = kbase.beginTransaction();
				try {
					// The twelve named objects are deleted first, looked up by the same names
					// setUp used.
					kbase.delete(kbase.getObjectByAttribute(
							"TestDetail", "name", DETAIL_1));
					kbase.delete(kbase.getObjectByAttribute(
							"TestDetail", "name", DETAIL_2));
					kbase.delete(kbase.getObjectByAttribute(
							"TestDetail", "name", DETAIL_3));
					kbase.delete(kbase.getObjectByAttribute(
							"TestItem", "name", ITEM_1));
					kbase.delete(kbase.getObjectByAttribute(
							"TestItem", "name", ITEM_2));
					kbase.delete(kbase.getObjectByAttribute(
							"TestItem", "name", ITEM_3));
					kbase.delete(kbase.getObjectByAttribute(
							"TestIndicator", "name", INDICATOR_1));
					kbase.delete(kbase.getObjectByAttribute(
							"TestIndicator", "name", INDICATOR_2));
					kbase.delete(kbase.getObjectByAttribute(
							"TestIndicator", "name", INDICATOR_3));
					kbase.delete(kbase.getObjectByAttribute(
							"TestOrder", "name", ORDER_1));
					kbase.delete(kbase.getObjectByAttribute(
							"TestOrder", "name", ORDER_2));
					kbase.delete(kbase.getObjectByAttribute(
							"TestOrder", "name", ORDER_3));

					// Deletes every TestRating object, including the one testSelectCurrent would
					// leave if its rollback had not run.
					for (KnowledgeObject rating : kbase.getAllKnowledgeObjects(
							"TestRating")) {
						rating.delete();
					}
					tx.commit();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				} finally {
					tx.rollback();
				}
				return null;
			}
		});
		// super.tearDown runs only after the cleanup transaction has finished.
		super.tearDown();
	}

	/**
	 * Test suite for {@link TestStorageService}.
	 */
	public static Test suite() {
		// Wraps the test class in the TL test setup, starts the StorageService module for it, and
		// runs everything against a single knowledge base.
		return KBSetup.getSingleKBTest(ServiceTestSetup.createSetup(
				TLTestSetup.createTLTestSetup(TestStorageService.class),
				(BasicRuntimeModule) StorageService.Module.INSTANCE));
	}

	/**
	 * Startup method of test case.
	 */
	public static void main(String[] args) {
		// Runs the suite with the JUnit text runner.
		TestRunner.run(suite());
	}

}
