/*
 * Stand-in for the framework's application test setup.
 */
package test.com.top_logic;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Creates the suites of application tests.
 */
public class TLTestSetup {

	/**
	 * The suite of the test methods of the given class.
	 */
	public static Test createTLTestSetup(Class<? extends TestCase> testClass) {
		return new TestSuite(testClass);
	}

}
