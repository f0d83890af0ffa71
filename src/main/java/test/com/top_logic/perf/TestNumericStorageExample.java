package test.com.top_logic.perf;

import com.top_logic.perf.example.NumericStorageExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * Runs the library example and checks what it prints.
 */
public class TestNumericStorageExample extends TestCase {

	/**
	 * The example prints the values it wrote, ordered by region and month, and their sums.
	 */
	public void testMain() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush makes every println reach the buffer before the comparison below.
		System.setOut(new PrintStream(out, true));
		try {
			NumericStorageExample.main(new String[0]);
		} finally {
			// Restored in finally, so tests after this one print to the console again even if main
			// throws.
			System.setOut(stdout);
		}
		// The last empty element makes the expected text end with a line separator, as the last
		// println leaves.
		assertEquals(String.join(System.lineSeparator(), "north 2026-01: 12.5", "north 2026-02: 7.25",
			"south 2026-01: 3.0", "sum of north: 19.75", "sum of all: 22.75", ""), out.toString());
	}

}
