/*
 * Stand-in for the framework's rearrangable test setup.
 */
package test.com.top_logic.basic;

import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Test;

/**
 * {@link NestableTestSetup} with a name and a key telling which setups are alike.
 */
public abstract class RearrangableTestSetup extends NestableTestSetup {

	private String _name;

	/**
	 * Creates a {@link RearrangableTestSetup} around the given test.
	 */
	protected RearrangableTestSetup(Test test, AtomicInteger counter) {
		super(test, counter);
		_name = getClass().getName();
	}

	/**
	 * Key that is equal for setups that set up the same.
	 */
	public Object configKey() {
		return getClass();
	}

	/**
	 * Sets the name shown for this setup.
	 */
	public void setName(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

}
