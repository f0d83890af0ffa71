/*
 * Stand-in for the framework's knowledge base: commits with increasing revisions, and knowledge
 * objects kept in memory with the revisions they live in.
 */
package com.top_logic.knowledge.service;

import com.top_logic.basic.DummyIDFactory;
import com.top_logic.basic.TLID;
import com.top_logic.knowledge.objects.KnowledgeItem;
import com.top_logic.knowledge.objects.KnowledgeObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Knowledge base whose running commit the participants join.
 */
public class KnowledgeBase implements CommitHandler {

	private long _lastCommit = 1;

	private final Set<ThreadLocalCommitable> _participants = new LinkedHashSet<>();

	private final List<KnowledgeObject> _objects = new ArrayList<>();

	private final List<KnowledgeObject> _created = new ArrayList<>();

	private final List<KnowledgeObject> _deleted = new ArrayList<>();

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
		_created.clear();
		_deleted.clear();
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
		_objects.removeAll(_created);
		for (KnowledgeObject object : _deleted) {
			object.setDeleted(Long.MAX_VALUE);
		}
		_created.clear();
		_deleted.clear();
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

	/**
	 * Adds the given object in the running commit.
	 */
	public void add(KnowledgeObject object) {
		object.setCreated(getNextCommitNumber());
		_objects.add(object);
		_created.add(object);
	}

	/**
	 * Deletes the given object in the running commit.
	 */
	public void delete(KnowledgeItem item) {
		KnowledgeObject object = (KnowledgeObject) item;
		object.setDeleted(getNextCommitNumber());
		_deleted.add(object);
	}

	/**
	 * The current object of the given type whose attribute has the given value, <code>null</code>
	 * when there is none.
	 */
	public KnowledgeItem getObjectByAttribute(String type, String attribute, Object value) {
		for (KnowledgeObject object : getAllKnowledgeObjects(type)) {
			if (value.equals(object.getAttributeValue(attribute))) {
				return object;
			}
		}
		return null;
	}

	/**
	 * The current objects of the given type, including the changes of the running commit.
	 */
	public List<KnowledgeObject> getAllKnowledgeObjects(String type) {
		return getAllKnowledgeObjects(type, Revision.CURRENT);
	}

	/**
	 * The objects of the given type in the given revision.
	 */
	public List<KnowledgeObject> getAllKnowledgeObjects(String type, Revision revision) {
		List<KnowledgeObject> result = new ArrayList<>();
		for (KnowledgeObject object : _objects) {
			if (object.getType().equals(type) && object.isAlive(revision.getCommitNumber())) {
				result.add(object);
			}
		}
		return result;
	}

	/**
	 * The history of this knowledge base, which keeps its own.
	 */
	public KnowledgeBase getHistoryManager() {
		return this;
	}

	/**
	 * Whether older revisions can be read.
	 */
	public boolean hasHistory() {
		return true;
	}

}
