/*
 * Stand-in for the framework's service test setup.
 */
package test.com.top_logic.basic.module;

import com.top_logic.basic.module.BasicRuntimeModule;

import junit.extensions.TestSetup;
import junit.framework.Test;

import test.com.top_logic.basic.DefaultTestFactory;
import test.com.top_logic.basic.TestFactory;

/**
 * Runs tests with modules started.
 */
public class ServiceTestSetup {

	/**
	 * The given test, run with the given modules started in their order and stopped after.
	 */
	public static Test createSetup(Test test, BasicRuntimeModule<?>... modules) {
		return new TestSetup(test) {
			@Override
			protected void setUp() {
				for (BasicRuntimeModule<?> module : modules) {
					module.startUp();
				}
			}

			@Override
			protected void tearDown() {
				for (int i = modules.length - 1; i >= 0; i--) {
					modules[i].shutDown();
				}
			}
		};
	}

	/**
	 * Factory of suites run with the given modules started.
	 */
	public static TestFactory createStarterFactoryForModules(BasicRuntimeModule<?>... modules) {
		return (testCase, suiteName) -> createSetup(DefaultTestFactory.INSTANCE.createSuite(testCase, suiteName), modules);
	}

}
