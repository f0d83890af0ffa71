package test.com.top_logic.perf.db;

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

		// True makes an empty package an error; rearranging then covers every collected test.
		Test allTests = BasicTestCase.createTests(testPackageName, log, true);
		TestUtils.rearrange(allTests);
		return allTests;
	}

}
