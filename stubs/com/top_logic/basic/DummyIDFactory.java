/*
 * Stand-in for the framework's identifier factory.
 */
package com.top_logic.basic;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates unique identifiers, each greater than the ones before.
 */
public class DummyIDFactory {

	private static final AtomicLong LAST = new AtomicLong();

	/**
	 * A new identifier.
	 */
	public static TLID createId() {
		return new TLID(LAST.incrementAndGet());
	}

}
