/*
 * Stand-in for the framework's history utilities.
 */
package com.top_logic.knowledge.service;

/**
 * Access to the history of the default knowledge base.
 */
public class HistoryUtils {

	/**
	 * The revision of the last commit.
	 */
	public static Revision getLastRevision() {
		return PersistencyLayer.getKnowledgeBase().getLastRevision();
	}

	/**
	 * The revision made by the commit of the given number.
	 */
	public static Revision getRevision(long commitNumber) {
		return new Revision(commitNumber);
	}

}
