/*
 * Stand-in for the framework's knowledge base failure.
 */
package com.top_logic.knowledge.service;

/**
 * Failure of a knowledge base operation.
 */
public class KnowledgeBaseException extends Exception {

	/**
	 * Creates a {@link KnowledgeBaseException} with the given message and cause.
	 */
	public KnowledgeBaseException(String message, Throwable cause) {
		super(message, cause);
	}

}
