/*
 * Stand-in for the framework's simple instantiation context.
 */
package com.top_logic.basic.config;

import java.lang.reflect.Constructor;

/**
 * {@link InstantiationContext} calling the implementation's constructor.
 */
public class SimpleInstantiationContext implements InstantiationContext {

	/**
	 * Context that fails at the first error instead of collecting errors.
	 */
	public static final InstantiationContext CREATE_ALWAYS_FAIL_IMMEDIATELY = new SimpleInstantiationContext();

	@Override
	public <T> T getInstance(ImplementationConfig<T> config) {
		try {
			for (Constructor<?> constructor : config.getImplementationClass().getConstructors()) {
				Class<?>[] parameters = constructor.getParameterTypes();
				if (parameters.length == 2 && parameters[0] == InstantiationContext.class
					&& parameters[1].isInstance(config)) {
					return config.getImplementationClass().cast(constructor.newInstance(this, config));
				}
			}
		} catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException("Cannot instantiate " + config.getImplementationClass(), ex);
		}
		throw new IllegalArgumentException("No configuration constructor in " + config.getImplementationClass());
	}

}
