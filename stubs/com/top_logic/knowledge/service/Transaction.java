/*
 * Stand-in for the framework's transaction.
 */
package com.top_logic.knowledge.service;

/**
 * Handle of the running commit of a {@link KnowledgeBase}.
 */
public class Transaction {

	private final KnowledgeBase _kb;

	private Revision _commitRevision;

	private boolean _closed;

	Transaction(KnowledgeBase kb) {
		_kb = kb;
	}

	/**
	 * Commits the changes of the running commit.
	 */
	public void commit() throws KnowledgeBaseException {
		_commitRevision = _kb.commitChanges();
		_closed = true;
	}

	/**
	 * Drops the changes of the running commit; does nothing after {@link #commit()}.
	 */
	public void rollback() {
		if (!_closed) {
			_kb.rollbackChanges();
			_closed = true;
		}
	}

	/**
	 * The revision that {@link #commit()} made.
	 */
	public Revision getCommitRevision() {
		return _commitRevision;
	}

}
