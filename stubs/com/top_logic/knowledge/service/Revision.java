/*
 * Stand-in for the framework's revision.
 */
package com.top_logic.knowledge.service;

/**
 * The state of the knowledge base after a commit.
 */
public final class Revision {

	/**
	 * The current state, including the running commit.
	 */
	public static final Revision CURRENT = new Revision(Long.MAX_VALUE);

	private final long _commitNumber;

	Revision(long commitNumber) {
		_commitNumber = commitNumber;
	}

	/**
	 * The number of the commit that made this revision.
	 */
	public long getCommitNumber() {
		return _commitNumber;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Revision && ((Revision) other)._commitNumber == _commitNumber;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(_commitNumber);
	}

	@Override
	public String toString() {
		return "r" + _commitNumber;
	}

}
