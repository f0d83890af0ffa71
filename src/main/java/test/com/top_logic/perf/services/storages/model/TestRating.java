package test.com.top_logic.perf.services.storages.model;

import com.top_logic.knowledge.objects.KnowledgeObject;

/**
 * Rating of an item under an order by an indicator, with an optional detail and value.
 */
public class TestRating extends KnowledgeObject {

	/**
	 * Creates a {@link TestRating}.
	 */
	public TestRating(TestItem item, TestOrder order, TestIndicator indicator, TestDetail detail, Integer value) {
		super("TestRating");
		// Each reference and the value may be null; they are stored as given.
		setAttributeValue("item", item);
		setAttributeValue("order", order);
		setAttributeValue("indicator", indicator);
		setAttributeValue("detail", detail);
		setAttributeValue("value", value);
	}

}
