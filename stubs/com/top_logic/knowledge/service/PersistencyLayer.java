/*
 * Stand-in for the framework's persistency layer.
 */
package com.top_logic.knowledge.service;

/**
 * Access to the default knowledge base.
 */
public class PersistencyLayer {

	/**
	 * The default knowledge base.
	 */
	public static KnowledgeBase getKnowledgeBase() {
		return KnowledgeBaseFactory.getInstance().getDefaultKnowledgeBase();
	}

}
