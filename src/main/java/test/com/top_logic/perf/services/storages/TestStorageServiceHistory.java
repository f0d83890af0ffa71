/*
 * Tests StorageService against objects of the test.storage.model module, created through that
 * module's factory inside knowledge base transactions that are committed or rolled back. Each
 * check builds a fresh selector for the rating type, limits it to one item and, where needed, to a
 * revision, then passes it either to the service's select or to one of its named aggregate
 * functions. The suite runs the tests on a single knowledge base with the StorageService module
 * started.
 */
package test.com.top_logic.perf.services.storages;

import com.top_logic.basic.func.IGenericFunction;
import com.top_logic.basic.module.BasicRuntimeModule;
import com.top_logic.element.model.DynamicModelService;
import com.top_logic.knowledge.service.HistoryUtils;
import com.top_logic.knowledge.service.KnowledgeBase;
import com.top_logic.knowledge.service.PersistencyLayer;
import com.top_logic.knowledge.service.Revision;
import com.top_logic.knowledge.service.Transaction;
import com.top_logic.perf.services.storages.StorageService;

import java.util.Collections;

import junit.framework.Test;

import test.com.top_logic.TLTestSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.KBSetup;
import test.com.top_logic.perf.services.storages.model.TestItem;
import test.com.top_logic.perf.services.storages.model.TestRating;
import test.com.top_logic.perf.services.storages.model.TestStorageServiceFactory;

/**
 * Rules of {@link StorageService} beside those of {@link TestStorageService}: selection by
 * revision across creation and deletion, aggregation over unset values, unknown names.
 */
public class TestStorageServiceHistory extends BasicTestCase {

	/**
	 * Type name that every selector in these tests is created for; the selectors are cast to
	 * TestStorageSelector.
	 */
	private static final String TYPE_RATING = "test.storage.model:TestRating";

	/**
	 * An object is selected in the revisions from its creation to before its deletion.
	 */
	public void testSelectAcrossLifetime() throws Exception {
		KnowledgeBase kb = PersistencyLayer.getKnowledgeBase();
		// Taken before the creating commit, so selecting at this revision must find no rating.
		Revision before = HistoryUtils.getLastRevision();
		Transaction create = kb.beginTransaction();
		TestItem item = factory().createItem("lifetime");
		// Order, indicator and detail stay null; only the item link and the value 1 are set.
		TestRating rating = factory().createRating(item, null, null, null, 1);
		create.commit();
		// Rating and item are deleted in one commit, so its revision is the first one in which
		// neither exists.
		Transaction delete = kb.beginTransaction();
		rating.delete();
		item.delete();
		delete.commit();

		assertEquals(0, selectItem(item, before));
		assertEquals(1, selectItem(item, create.getCommitRevision()));
		assertEquals(0, selectItem(item, delete.getCommitRevision()));
		// With no revision set, the deleted item also yields no rating.
		assertEquals(0, selectItem(item, null));
	}

	/**
	 * Number of ratings of the given item that the service selects at the given revision.
	 */
	private int selectItem(TestItem item, Revision revision) {
		TestStorageSelector selector = (TestStorageSelector) StorageService.getInstance().newSelector(TYPE_RATING);
		selector.setItems(Collections.singleton(item));
		selector.setRevision(revision);
		return StorageService.getInstance().select(selector).size();
	}

	/**
	 * Over objects without value, the count counts them, sum and average are 0 and min and max are
	 * <code>null</code>.
	 */
	public void testAggregateUnsetValues() throws Exception {
		// Rolled back in the finally block, so the unset rating is never committed.
		Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction();
		try {
			TestItem item = factory().createItem("unset");
			factory().createRating(item, null, null, null, null);
			TestStorageSelector selector = (TestStorageSelector) StorageService.getInstance().newSelector(TYPE_RATING);
			selector.setItems(Collections.singleton(item));

			// cnt counts the rating although its value is null; cnt gives an Integer and sum and
			// avg give Doubles.
			assertEquals(Integer.valueOf(1), function("cnt").invoke(selector));
			assertEquals(Double.valueOf(0), function("sum").invoke(selector));
			assertEquals(Double.valueOf(0), function("avg").invoke(selector));
			assertNull(function("min").invoke(selector));
			assertNull(function("max").invoke(selector));
		} finally {
			tx.rollback();
		}
	}

	/**
	 * Unknown types and functions are refused.
	 */
	public void testUnknownNames() {
		try {
			StorageService.getInstance().newSelector("None");
			fail("Expected IllegalArgumentException");
		} catch (IllegalArgumentException ex) {
			// expected
		}
		try {
			function("median");
			fail("Expected IllegalArgumentException");
		} catch (IllegalArgumentException ex) {
			// expected
		}
	}

	/**
	 * Looks up an aggregate by name; an unknown name throws IllegalArgumentException, as
	 * testUnknownNames expects.
	 */
	private static IGenericFunction<Number> function(String name) {
		return StorageService.getInstance().getFunction(name);
	}

	private static TestStorageServiceFactory factory() {
		// The model module's factory, cast to the test factory type.
		return (TestStorageServiceFactory) DynamicModelService.getInstance().getFactory("test.storage.model");
	}

	/**
	 * Test suite for {@link TestStorageServiceHistory}.
	 */
	public static Test suite() {
		return KBSetup.getSingleKBTest(ServiceTestSetup.createSetup(
			TLTestSetup.createTLTestSetup(TestStorageServiceHistory.class),
			(BasicRuntimeModule<?>) StorageService.Module.INSTANCE));
	}

}
