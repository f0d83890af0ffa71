/*
 * Stand-in for the framework's knowledge base test setup.
 */
package test.com.top_logic.knowledge;

import com.top_logic.knowledge.service.PersistencyLayer;

import junit.extensions.TestSetup;
import junit.framework.Test;

import test.com.top_logic.basic.TestFactory;

/**
 * Runs tests with the default knowledge base.
 */
public class KBSetup {

	/**
	 * The suite of the given class made by the given factory, run with the knowledge base.
	 */
	public static Test getKBTest(Class<? extends Test> testCase, TestFactory factory) {
		return getSingleKBTest(factory.createSuite(testCase, testCase.getName()));
	}

	/**
	 * The given test, run with the knowledge base.
	 */
	public static Test getSingleKBTest(Test test) {
		return new TestSetup(test) {
			@Override
			protected void setUp() {
				// Starts the knowledge base before the first test.
				PersistencyLayer.getKnowledgeBase();
			}
		};
	}

}
