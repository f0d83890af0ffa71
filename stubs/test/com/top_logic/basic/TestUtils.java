/*
 * Stand-in for the framework's test utilities.
 */
package test.com.top_logic.basic;

import java.util.Enumeration;

import junit.extensions.TestDecorator;
import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Utilities for test trees.
 */
public class TestUtils {

	/**
	 * Rearranges the given test tree so that shared setups run as few times as possible.
	 * 
	 * <p>
	 * The stand-in keeps the order: setups that share a counter are set up once however they are
	 * nested (see {@link NestableTestSetup}).
	 * </p>
	 */
	public static Test rearrange(Test test) {
		return test;
	}

	/**
	 * Appends the given suffix to the name of every {@link BasicTestCase} in the given test tree.
	 */
	public static void tryEnrichTestnames(Test test, String suffix) {
		if (test instanceof BasicTestCase) {
			((BasicTestCase) test).addNameSuffix(suffix);
		} else if (test instanceof TestDecorator) {
			tryEnrichTestnames(((TestDecorator) test).getTest(), suffix);
		} else if (test instanceof TestSuite) {
			for (Enumeration<Test> tests = ((TestSuite) test).tests(); tests.hasMoreElements();) {
				tryEnrichTestnames(tests.nextElement(), suffix);
			}
		}
	}

}
