/*
 * Stand-in for the framework's nestable test setup.
 */
package test.com.top_logic.basic;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import junit.extensions.TestSetup;
import junit.framework.Test;

/**
 * Setup that is set up once while setups sharing its counter are nested in each other.
 */
public abstract class NestableTestSetup extends TestSetup {

	/**
	 * Counters by key.
	 */
	public static class MultipleSetupCounter {

		private final Map<Object, AtomicInteger> _counters = new HashMap<>();

		/**
		 * The counter of the given key.
		 */
		public AtomicInteger getCounterFor(Object key) {
			return _counters.computeIfAbsent(key, k -> new AtomicInteger());
		}

	}

	private final AtomicInteger _counter;

	/**
	 * Creates a {@link NestableTestSetup} around the given test, counting on the given counter.
	 */
	protected NestableTestSetup(Test test, AtomicInteger counter) {
		super(test);
		_counter = counter;
	}

	/**
	 * A new {@link MultipleSetupCounter}.
	 */
	public static MultipleSetupCounter newMultipleCounter() {
		return new MultipleSetupCounter();
	}

	@Override
	protected final void setUp() throws Exception {
		if (_counter.getAndIncrement() == 0) {
			doSetUp();
		}
	}

	@Override
	protected final void tearDown() throws Exception {
		if (_counter.decrementAndGet() == 0) {
			doTearDown();
		}
	}

	/**
	 * Sets up when no setup sharing the counter is set up.
	 */
	protected abstract void doSetUp() throws Exception;

	/**
	 * Tears down when the last setup sharing the counter ends.
	 */
	protected abstract void doTearDown() throws Exception;

}
