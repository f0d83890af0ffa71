/*
 * Stand-in for the framework's model service: the factory of each model module is named in the
 * classpath resource model-factories.properties.
 */
package com.top_logic.element.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Access to the factories of the model modules.
 */
public class DynamicModelService {

	private static final DynamicModelService INSTANCE = new DynamicModelService();

	private final Map<String, Object> _factories = new HashMap<>();

	/**
	 * The service.
	 */
	public static DynamicModelService getInstance() {
		return INSTANCE;
	}

	/**
	 * The factory of the model module of the given name.
	 */
	public synchronized Object getFactory(String module) {
		return _factories.computeIfAbsent(module, key -> {
			try (InputStream in = DynamicModelService.class.getClassLoader()
				.getResourceAsStream("model-factories.properties")) {
				Properties factories = new Properties();
				factories.load(Objects.requireNonNull(in, "model-factories.properties"));
				return Class.forName(factories.getProperty(key)).getConstructor().newInstance();
			} catch (IOException | ReflectiveOperationException ex) {
				throw new IllegalArgumentException("No factory for model module " + key, ex);
			}
		});
	}

}
