/*
 * Stand-in for the framework's knowledge item.
 */
package com.top_logic.knowledge.objects;

/**
 * Object of a knowledge base with named attributes.
 */
public interface KnowledgeItem {

	/**
	 * The value of the attribute of the given name, <code>null</code> when it is unset.
	 */
	Object getAttributeValue(String attribute);

}
