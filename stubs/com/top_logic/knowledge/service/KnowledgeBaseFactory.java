/*
 * Stand-in for the framework's knowledge base factory.
 */
package com.top_logic.knowledge.service;

/**
 * Access to the knowledge bases.
 */
public class KnowledgeBaseFactory {

	private static final KnowledgeBaseFactory INSTANCE = new KnowledgeBaseFactory();

	private final KnowledgeBase _default = new KnowledgeBase();

	/**
	 * The factory.
	 */
	public static KnowledgeBaseFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * The default knowledge base.
	 */
	public KnowledgeBase getDefaultKnowledgeBase() {
		return _default;
	}

}
