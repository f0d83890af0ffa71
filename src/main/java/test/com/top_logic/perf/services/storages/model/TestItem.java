package test.com.top_logic.perf.services.storages.model;

import com.top_logic.knowledge.objects.KnowledgeObject;

/**
 * Item rated in the storage service test model.
 */
public class TestItem extends KnowledgeObject {

	/**
	 * Creates a {@link TestItem} of the given unique name.
	 */
	public TestItem(String name) {
		// This constructor does not check that the name is unique.
		super("TestItem");
		setAttributeValue("name", name);
	}

}
