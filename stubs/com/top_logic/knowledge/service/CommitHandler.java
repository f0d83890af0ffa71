/*
 * Stand-in for the framework's commit handler.
 */
package com.top_logic.knowledge.service;

/**
 * Runs the commit that participants join.
 */
public interface CommitHandler {

	/**
	 * Lets the given participant take part in the running commit: it is committed or rolled back
	 * with it.
	 */
	void join(ThreadLocalCommitable participant);

	/**
	 * The commit number that the running commit will get.
	 */
	long getNextCommitNumber();

}
