package test.com.top_logic.perf.services.storages.model;

import com.top_logic.knowledge.objects.KnowledgeObject;
import com.top_logic.knowledge.service.PersistencyLayer;

/**
 * Factory of the model module "test.storage.model": creates its objects in the running commit of
 * the default knowledge base.
 */
public class TestStorageServiceFactory {

	/**
	 * Creates a {@link TestItem}.
	 */
	public TestItem createItem(String name) {
		return create(new TestItem(name));
	}

	/**
	 * Creates a {@link TestOrder}.
	 */
	public TestOrder createOrder(String name) {
		return create(new TestOrder(name));
	}

	/**
	 * Creates a {@link TestIndicator}.
	 */
	public TestIndicator createIndicator(String name) {
		return create(new TestIndicator(name));
	}

	/**
	 * Creates a {@link TestDetail}.
	 */
	public TestDetail createDetail(String name) {
		return create(new TestDetail(name));
	}

	/**
	 * Creates a {@link TestRating}.
	 */
	public TestRating createRating(TestItem item, TestOrder order, TestIndicator indicator, TestDetail detail,
			Integer value) {
		return create(new TestRating(item, order, indicator, detail, value));
	}

	/**
	 * Generic, so that each factory method returns its own type without a cast.
	 */
	private static <T extends KnowledgeObject> T create(T object) {
		// The constructor has set all attributes before the object is added to the knowledge base
		// current at this call.
		PersistencyLayer.getKnowledgeBase().add(object);
		return object;
	}

}
