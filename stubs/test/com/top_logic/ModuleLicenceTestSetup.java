/*
 * Stand-in for the framework's module test setup.
 */
package test.com.top_logic;

import junit.framework.Test;

import test.com.top_logic.knowledge.KBSetup;

/**
 * Wraps tests in the setup that the module's tests need.
 */
public class ModuleLicenceTestSetup {

	/**
	 * The given test, run with the knowledge base.
	 */
	public static Test setupModule(Test test) {
		return KBSetup.getSingleKBTest(test);
	}

}
