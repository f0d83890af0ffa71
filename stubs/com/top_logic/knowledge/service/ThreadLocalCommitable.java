/*
 * Stand-in for the framework's participant in a commit.
 */
package com.top_logic.knowledge.service;

import java.sql.SQLException;

/**
 * Participant in the commit of a {@link CommitHandler}, for the current thread.
 */
public interface ThreadLocalCommitable {

	/**
	 * Joins the running commit of the given handler.
	 */
	void begin(CommitHandler handler);

	/**
	 * Makes the changes since {@link #begin(CommitHandler)} permanent.
	 */
	void commit() throws SQLException;

	/**
	 * Drops the changes since {@link #begin(CommitHandler)}.
	 */
	void rollback() throws SQLException;

}
