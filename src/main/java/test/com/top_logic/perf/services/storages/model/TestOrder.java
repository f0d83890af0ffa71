package test.com.top_logic.perf.services.storages.model;

import com.top_logic.knowledge.objects.KnowledgeObject;

/**
 * Order under which items are rated.
 */
public class TestOrder extends KnowledgeObject {

	/**
	 * Creates a {@link TestOrder} of the given unique name.
	 */
	public TestOrder(String name) {
		// This constructor does not check that the name is unique.
		super("TestOrder");
		setAttributeValue("name", name);
	}

}
