/*
 * Stand-in for the framework's instantiation context.
 */
package com.top_logic.basic.config;

/**
 * Creates the implementations that configurations name.
 */
public interface InstantiationContext {

	/**
	 * Configuration of an implementation class, which has a constructor taking an
	 * {@link InstantiationContext} and this configuration.
	 */
	interface ImplementationConfig<T> {

		/**
		 * The class to instantiate.
		 */
		Class<? extends T> getImplementationClass();

	}

	/**
	 * A new instance of the class that the given configuration names.
	 */
	<T> T getInstance(ImplementationConfig<T> config);

}
