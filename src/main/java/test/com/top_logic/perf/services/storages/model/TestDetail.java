package test.com.top_logic.perf.services.storages.model;

import com.top_logic.knowledge.objects.KnowledgeObject;

/**
 * Optional detail of a rating.
 */
public class TestDetail extends KnowledgeObject {

	/**
	 * Creates a {@link TestDetail} of the given unique name.
	 */
	public TestDetail(String name) {
		// This constructor does not check that the name is unique.
		super("TestDetail");
		setAttributeValue("name", name);
	}

}
