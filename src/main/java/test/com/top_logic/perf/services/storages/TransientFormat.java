package test.com.top_logic.perf.services.storages;

/**
 * Format of selector properties whose values are kept in memory only, never written as text.
 */
public class TransientFormat {
	// No text form.
}
