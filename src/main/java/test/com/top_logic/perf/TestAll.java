package test.com.top_logic.perf;

import com.top_logic.basic.LogProtocol;

import junit.framework.Test;

import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.TestUtils;

/**
 * Automatisches Zusammensuchen der Testklassen.
 */
public final class TestAll {

	/**
	 * Erzeugt eine TestSuite mit allen Testfällen aus dem aktuellen Package.
	 *
	 * @return Niemals Null
	 */
	public static Test suite() {
		String testPackageName = TestAll.class.getPackage().getName();
		LogProtocol log = new LogProtocol(TestAll.class);

		// The true flag makes an empty package an error instead of an empty suite.
		Test allTests = BasicTestCase.createTests(testPackageName, log,
                /* If there are no unit test, then we get the error:
                   junit.framework.TestSuite no tests found in package
                   "test.com.top_logic.perf"
                 
                   boolean errorIfNoTests
                */ true
                );
		// Rearranging happens after collection, so it covers every test found in the package.
		TestUtils.rearrange(allTests);
		return allTests;
	}

}
