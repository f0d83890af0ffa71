package test.com.top_logic.perf.services.storages.model;

import com.top_logic.knowledge.objects.KnowledgeObject;

/**
 * Indicator by which items are rated.
 */
public class TestIndicator extends KnowledgeObject {

	/**
	 * Creates a {@link TestIndicator} of the given unique name.
	 */
	public TestIndicator(String name) {
		// This constructor does not check that the name is unique.
		super("TestIndicator");
		setAttributeValue("name", name);
	}

}
