/*
 * Stand-in for the framework's log protocol: collects the errors reported while a job runs.
 */
package com.top_logic.basic;

/**
 * Protocol that writes messages to standard error and remembers whether an error was reported.
 */
public class LogProtocol {

	private final Class<?> _caller;

	/**
	 * Creates a {@link LogProtocol} for messages of the given class.
	 */
	public LogProtocol(Class<?> caller) {
		_caller = caller;
	}

	/**
	 * Reports an error.
	 */
	public void error(String message, Throwable cause) {
		System.err.println(_caller.getName() + ": " + message);
		if (cause != null) {
			cause.printStackTrace();
		}
	}

}
