/*
 * Stand-in for the framework's base test case: assertions, timing and test collection.
 */
package test.com.top_logic.basic;

import com.top_logic.basic.LogProtocol;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Base class of test cases with additional assertions.
 */
public abstract class BasicTestCase extends TestCase {

	private String _nameSuffix = "";

	private long _startTime;

	/**
	 * Creates a {@link BasicTestCase} whose name is set later.
	 */
	public BasicTestCase() {
		super();
	}

	/**
	 * Creates a {@link BasicTestCase} running the test method of the given name.
	 */
	public BasicTestCase(String name) {
		super(name);
	}

	/**
	 * The name of the test method, followed by the suffixes added with
	 * {@link TestUtils#tryEnrichTestnames(Test, String)}.
	 */
	@Override
	public String getName() {
		return super.getName() + _nameSuffix;
	}

	void addNameSuffix(String suffix) {
		_nameSuffix = _nameSuffix + ' ' + suffix;
	}

	/**
	 * Collects the test classes of the given package: every class named <code>Test*</code> other
	 * than <code>TestAll</code>, through its static <code>suite()</code> method where it has one.
	 * 
	 * @param errorIfNoTests
	 *        Whether a package without tests is an error instead of an empty suite.
	 */
	public static Test createTests(String packageName, LogProtocol log, boolean errorIfNoTests) {
		TestSuite suite = new TestSuite(packageName);
		List<String> names = new ArrayList<>();
		try {
			Enumeration<URL> dirs =
				Thread.currentThread().getContextClassLoader().getResources(packageName.replace('.', '/'));
			while (dirs.hasMoreElements()) {
				String[] files = new File(dirs.nextElement().toURI()).list();
				if (files != null) {
					names.addAll(Arrays.asList(files));
				}
			}
			Collections.sort(names);
			for (String file : names) {
				if (!file.startsWith("Test") || !file.endsWith(".class") || file.contains("$")
					|| file.equals("TestAll.class")) {
					continue;
				}
				Class<?> testClass = Class.forName(packageName + '.' + file.substring(0, file.length() - 6));
				if (Modifier.isAbstract(testClass.getModifiers())) {
					continue;
				}
				Method suiteMethod = suiteMethod(testClass);
				if (suiteMethod != null) {
					suite.addTest((Test) suiteMethod.invoke(null));
				} else if (Test.class.isAssignableFrom(testClass)) {
					suite.addTest(new TestSuite(testClass.asSubclass(TestCase.class)));
				}
			}
		} catch (Exception ex) {
			log.error("Collecting the tests of package '" + packageName + "' failed.", ex);
			suite.addTest(TestSuite.warning("Collecting tests failed: " + ex));
		}
		if (errorIfNoTests && suite.countTestCases() == 0) {
			suite.addTest(TestSuite.warning("No tests found in package \"" + packageName + "\""));
		}
		return suite;
	}

	private static Method suiteMethod(Class<?> testClass) {
		try {
			Method result = testClass.getMethod("suite");
			return Modifier.isStatic(result.getModifiers()) ? result : null;
		} catch (NoSuchMethodException ex) {
			return null;
		}
	}

	/**
	 * Fails when the given arrays differ.
	 */
	public static void arrayEquals(int[] expected, int[] actual) {
		if (!Arrays.equals(expected, actual)) {
			fail("expected:" + Arrays.toString(expected) + " but was:" + Arrays.toString(actual));
		}
	}

	/**
	 * Fails when the given arrays differ in content.
	 */
	public static void assertEquals(Object[] expected, Object[] actual) {
		if (!Arrays.equals(expected, actual)) {
			fail("expected:" + Arrays.toString(expected) + " but was:" + Arrays.toString(actual));
		}
	}

	/**
	 * Fails when the given list of {@link Comparable}s is not sorted ascending.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void assertSorted(List<?> list) {
		for (int i = 1; i < list.size(); i++) {
			if (((Comparable) list.get(i - 1)).compareTo(list.get(i)) > 0) {
				fail("Not sorted at index " + i + ": " + list);
			}
		}
	}

	/**
	 * Fails when the given object is not an instance of the given type.
	 */
	public static void assertInstanceof(String message, Object object, Class<?> type) {
		assertTrue(message, type.isInstance(object));
	}

	/**
	 * Fails with the given message, keeping the given cause.
	 */
	public static void fail(String message, Throwable cause) {
		AssertionError error = new AssertionError(message);
		error.initCause(cause);
		throw error;
	}

	/**
	 * The given elements as list.
	 */
	@SafeVarargs
	public static <T> List<T> list(T... elements) {
		return Arrays.asList(elements);
	}

	/**
	 * The given elements as set.
	 */
	public static <T> Set<T> toSet(Collection<? extends T> elements) {
		return new HashSet<>(elements);
	}

	/**
	 * Starts the time measured by {@link #logTime(String)}.
	 */
	protected void startTime() {
		_startTime = System.currentTimeMillis();
	}

	/**
	 * Prints the time since {@link #startTime()} for the given job.
	 */
	protected void logTime(String job) {
		System.out.println(getName() + ": " + job + " took " + (System.currentTimeMillis() - _startTime) + "ms");
	}

}
