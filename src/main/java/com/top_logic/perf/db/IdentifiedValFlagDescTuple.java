package com.top_logic.perf.db;

import com.top_logic.basic.TLID;

/**
 * {@link ValFlagDescTuple} of an entry with an identifier.
 */
public class IdentifiedValFlagDescTuple extends ValFlagDescTuple {

	/**
	 * The identifier is not part of the inherited equals and hashCode, so tuples of different
	 * entries with equal values are equal.
	 */
	private final TLID _identifier;

	/**
	 * Creates an empty {@link IdentifiedValFlagDescTuple} of the entry with the given identifier.
	 */
	public IdentifiedValFlagDescTuple(TLID identifier) {
		_identifier = identifier;
	}

	/**
	 * The identifier of the entry.
	 */
	public TLID getIdentifier() {
		return _identifier;
	}

}
