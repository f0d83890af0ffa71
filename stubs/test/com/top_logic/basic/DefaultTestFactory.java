/*
 * Stand-in for the framework's default test factory.
 */
package test.com.top_logic.basic;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * {@link TestFactory} making a suite of the test methods of a class.
 */
public class DefaultTestFactory implements TestFactory {

	/** The instance. */
	public static final DefaultTestFactory INSTANCE = new DefaultTestFactory();

	@Override
	public Test createSuite(Class<? extends Test> testCase, String suiteName) {
		return new TestSuite(testCase.asSubclass(TestCase.class), suiteName);
	}

}
