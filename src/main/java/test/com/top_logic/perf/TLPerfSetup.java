package test.com.top_logic.perf;

import com.top_logic.basic.module.BasicRuntimeModule;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.ModuleLicenceTestSetup;
import test.com.top_logic.basic.DefaultTestFactory;
import test.com.top_logic.basic.TestFactory;
import test.com.top_logic.basic.TestUtils;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.KBSetup;

/**
 * Utility class for configuring setups for tests of classes in package {@link test.com.top_logic.perf}.
 *
 */
public class TLPerfSetup {

	/** Retrieves the current versioned setting */
	public static boolean isVersionedStorage() {
		// Valid only while a DBStorageConfigSetup is set up; outside it GLOBAL_TYPE is null and
		// this throws a NullPointerException.
		return DBStorageConfigSetup.GLOBAL_TYPE._versioned;
	}

	/** Retrieves the current auto-ID setting */
	public static boolean isAutoIdStorage() {
		return DBStorageConfigSetup.GLOBAL_TYPE._autoId;
	}

	/**
	 * Run the given test class with the perf setups (and knowledge base and necessary modules).
	 */
	public static Test createTLPerfSetup(Class<? extends Test> testCase, BasicRuntimeModule<?> ... necessaryModules) {
		return createTLPerfSetup(testCase, ServiceTestSetup.createStarterFactoryForModules(necessaryModules));
	}

	/**
	 * Run the given test class with the perf setups and the knowledge base from
	 * {@link KBSetup#getKBTest(Class,TestFactory)} using the default test factory.
	 */
	public static Test createTLPerfSetup(Class<? extends Test> testCase) {
		return createTLPerfSetup(testCase, DefaultTestFactory.INSTANCE);
	}
	
	/**
	 * Run the given test class with the perf setups and the knowledge base from
	 * {@link KBSetup#getKBTest(Class,TestFactory)}.
	 */
	public static Test createTLPerfSetup(Class<? extends Test> testCase, TestFactory factory) {
		return setupFactory(factory).createSuite(testCase, testCase.getName());
	}

	/**
	 * Wraps the given test in the module setup.
	 *
	 * @param test
	 *            the test, which might be also an suite (or a hierarchy of suites)
	 */
	public static Test createSimpleSetup(Test test) {
		return ModuleLicenceTestSetup.setupModule(test);
	}

	/**
	 * Wraps the factory so each test class runs once per storage type: four knowledge-base setups,
	 * each inside its own DBStorageConfigSetup, in the enum's declaration order.
	 */
	private static TestFactory setupFactory(final TestFactory factory) {
		return new TestFactory() {
			@Override
			public Test createSuite(Class<? extends Test> testCase, String suiteName) {
				final TestSuite testSuite = new TestSuite(suiteName);
				for (final DBStorageConfigSetup.StorageType storageType : DBStorageConfigSetup.StorageType.values()) {
					// A new knowledge-base test is built for every type rather than sharing one,
					// so each type wraps its own instance.
					Test t = KBSetup.getKBTest(testCase, factory);
					t = new DBStorageConfigSetup(t, storageType);
					// Appends for example "(versioned, auto-identity)" so the four runs can be
					// told apart in test names.
					TestUtils.tryEnrichTestnames(t, storageType.toString());
					testSuite.addTest(t);
				}
				return testSuite;
			}
		};
	}
}
