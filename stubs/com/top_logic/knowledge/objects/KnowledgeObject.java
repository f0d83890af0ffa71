/*
 * Stand-in for the framework's knowledge object: its attributes are set before it is added to
 * the knowledge base; it lives from the commit that added it to the one that deleted it.
 */
package com.top_logic.knowledge.objects;

import com.top_logic.knowledge.service.PersistencyLayer;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link KnowledgeItem} of a type, with the revisions it lives in.
 */
public class KnowledgeObject implements KnowledgeItem {

	private final String _type;

	private final Map<String, Object> _attributes = new HashMap<>();

	private long _created = Long.MAX_VALUE;

	private long _deleted = Long.MAX_VALUE;

	/**
	 * Creates a {@link KnowledgeObject} of the given type.
	 */
	public KnowledgeObject(String type) {
		_type = type;
	}

	/**
	 * The type of this object.
	 */
	public String getType() {
		return _type;
	}

	@Override
	public Object getAttributeValue(String attribute) {
		return _attributes.get(attribute);
	}

	/**
	 * Sets the value of the attribute of the given name.
	 */
	public void setAttributeValue(String attribute, Object value) {
		_attributes.put(attribute, value);
	}

	/**
	 * Deletes this object from the knowledge base.
	 */
	public void delete() {
		PersistencyLayer.getKnowledgeBase().delete(this);
	}

	/**
	 * Sets the commit that created this object.
	 */
	public void setCreated(long commitNumber) {
		_created = commitNumber;
	}

	/**
	 * Sets the commit that deleted this object, {@link Long#MAX_VALUE} for none.
	 */
	public void setDeleted(long commitNumber) {
		_deleted = commitNumber;
	}

	/**
	 * Whether this object lives after the commit of the given number; {@link Long#MAX_VALUE}
	 * stands for the current state, including the running commit.
	 */
	public boolean isAlive(long commitNumber) {
		return _created <= commitNumber
			&& (_deleted == Long.MAX_VALUE || commitNumber != Long.MAX_VALUE && commitNumber < _deleted);
	}

}
