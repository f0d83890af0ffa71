/*
 * Stand-in for the framework's knowledge base: commits with increasing revisions.
 */
package com.top_logic.knowledge.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.top_logic.basic.DummyIDFactory;
import com.top_logic.basic.TLID;

/**
 * Knowledge base whose running commit the participants join.
 */
public class KnowledgeBase implements CommitHandler {

	private long _lastCommit = 1;

	private final Set<ThreadLocalCommitable> _participants = new LinkedHashSet<>();

	/**
	 * A handle of the running commit.
	 */
	public Transaction beginTransaction() {
		return new Transaction(this);
	}

	/**
	 * Commits the changes of the running commit.
	 * 
	 * @return Whether the commit succeeded.
	 */
	public boolean commit() {
		try {
			commitChanges();
			return true;
		} catch (KnowledgeBaseException ex) {
			return false;
		}
	}

	Revision commitChanges() throws KnowledgeBaseException {
		try {
			for (ThreadLocalCommitable participant : takeParticipants()) {
				participant.commit();
			}
		} catch (SQLException ex) {
			throw new KnowledgeBaseException("Commit failed.", ex);
		}
		_lastCommit++;
		return getLastRevision();
	}

	void rollbackChanges() {
		try {
			for (ThreadLocalCommitable participant : takeParticipants()) {
				participant.rollback();
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("Rollback failed.", ex);
		}
	}

	private List<ThreadLocalCommitable> takeParticipants() {
		List<ThreadLocalCommitable> result = new ArrayList<>(_participants);
		_participants.clear();
		return result;
	}

	Revision getLastRevision() {
		return new Revision(_lastCommit);
	}

	@Override
	public void join(ThreadLocalCommitable participant) {
		_participants.add(participant);
	}

	@Override
	public long getNextCommitNumber() {
		return _lastCommit + 1;
	}

	/**
	 * A new unique identifier.
	 */
	public TLID createID() {
		return DummyIDFactory.createId();
	}

}
