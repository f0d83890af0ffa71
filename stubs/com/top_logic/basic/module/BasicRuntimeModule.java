/*
 * Stand-in for the framework's runtime module.
 */
package com.top_logic.basic.module;

/**
 * Module that makes the one instance of a service while it is started.
 */
public abstract class BasicRuntimeModule<T> {

	private T _instance;

	/**
	 * Starts the module: makes its service.
	 */
	public void startUp() {
		_instance = newImplementationInstance();
	}

	/**
	 * Stops the module: drops its service.
	 */
	public void shutDown() {
		_instance = null;
	}

	/**
	 * The service of the started module.
	 */
	public T getImplementationInstance() {
		if (_instance == null) {
			throw new IllegalStateException("Module " + getClass().getName() + " is not started.");
		}
		return _instance;
	}

	/**
	 * Makes the service when the module starts.
	 */
	protected abstract T newImplementationInstance();

}
