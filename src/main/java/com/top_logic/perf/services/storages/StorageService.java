package com.top_logic.perf.services.storages;

import com.top_logic.basic.config.ConfigurationItems;
import com.top_logic.basic.func.IGenericFunction;
import com.top_logic.basic.module.BasicRuntimeModule;
import com.top_logic.knowledge.objects.KnowledgeItem;
import com.top_logic.knowledge.objects.KnowledgeObject;
import com.top_logic.knowledge.service.PersistencyLayer;
import com.top_logic.knowledge.service.Revision;
import com.top_logic.knowledge.wrap.WrapperFactory;
import com.top_logic.perf.services.storages.annotations.Dimension;
import com.top_logic.perf.services.storages.functions.AbstractStorageAggregation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Selects the objects of model types by the values of their attributes, and aggregates over them.
 * 
 * <p>
 * The selector interface of each model type is configured in the classpath resource
 * {@value #SELECTORS}: model type names (such as "module:Type", whose objects have the
 * knowledge base type "Type") to {@link StorageSelector} interfaces.
 * </p>
 */
public class StorageService {

	/**
	 * The classpath resource configuring the selector interface of each model type.
	 */
	public static final String SELECTORS = "storage-selectors.properties";

	private final Map<String, Class<? extends StorageSelector<?>>> _selectors = new HashMap<>();

	/**
	 * Only the Module creates the service. The configuration is read once, and a missing resource
	 * or a bad entry makes construction fail.
	 */
	@SuppressWarnings("unchecked")
	StorageService() {
		Properties selectors = new Properties();
		try (InputStream in = StorageService.class.getClassLoader().getResourceAsStream(SELECTORS)) {
			selectors.load(Objects.requireNonNull(in, SELECTORS));
			for (String type : selectors.stringPropertyNames()) {
				// asSubclass throws ClassCastException for a class that is not a StorageSelector.
				// The cast to the generic class type is not checked at runtime.
				_selectors.put(type, (Class<? extends StorageSelector<?>>) Class.forName(selectors.getProperty(type))
					.asSubclass(StorageSelector.class));
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException("Invalid selector in " + SELECTORS, ex);
		}
	}

	/**
	 * The service of the started {@link Module}.
	 */
	public static StorageService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * A new selector of the objects of the given model type, selecting all of them.
	 * 
	 * @throws IllegalArgumentException
	 *         When no selector is configured for the type.
	 */
	public StorageSelector<?> newSelector(String type) {
		Class<? extends StorageSelector<?>> selector = _selectors.get(type);
		if (selector == null) {
			throw new IllegalArgumentException("No selector for type '" + type + "'.");
		}
		return ConfigurationItems.newItem(selector);
	}

	/**
	 * The objects that the given selector selects: those whose attributes hold a value of the set
	 * of each dimension that is set; in the selector's revision, or else in the current state.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> select(StorageSelector<T> selector) {
		List<T> result = new ArrayList<>();
		for (KnowledgeItem item : selectItems(selector)) {
			// The cast to T is unchecked, so a wrapper of another type fails only where the caller
			// uses it.
			result.add((T) WrapperFactory.getWrapper((KnowledgeObject) item));
		}
		return result;
	}

	/**
	 * Whether the given selector selects any object.
	 */
	public boolean contains(StorageSelector<?> selector) {
		// Builds the whole selection only to test it for emptiness.
		return !selectItems(selector).isEmpty();
	}

	/**
	 * The knowledge items of the objects that the given selector selects, see
	 * {@link #select(StorageSelector)}.
	 */
	public List<KnowledgeItem> selectItems(StorageSelector<?> selector) {
		Map.Entry<String, Class<? extends StorageSelector<?>>> configuration = configuration(selector);
		String type = configuration.getKey();
		Revision revision = selector.getRevision() == null ? Revision.CURRENT : selector.getRevision();
		List<KnowledgeItem> result = new ArrayList<>();
		for (KnowledgeObject object : PersistencyLayer.getKnowledgeBase()
			.getAllKnowledgeObjects(type.substring(type.indexOf(':') + 1), revision)) {
			// Every object of the type is loaded and filtered in memory, with one reflective
			// getter call per dimension.
			if (matches(selector, configuration.getValue(), object)) {
				result.add(object);
			}
		}
		return result;
	}

	private static boolean matches(StorageSelector<?> selector, Class<?> selectorType, KnowledgeItem object) {
		// getMethods includes inherited public methods, so dimensions declared on super-interfaces
		// count too.
		for (Method getter : selectorType.getMethods()) {
			Dimension dimension = getter.getAnnotation(Dimension.class);
			if (dimension == null) {
				continue;
			}
			Set<?> allowed;
			try {
				// A null set allows any value. An empty set allows none, so it selects nothing.
				allowed = (Set<?>) getter.invoke(selector);
			} catch (IllegalAccessException | InvocationTargetException ex) {
				throw new IllegalStateException(ex);
			}
			// The attribute value must equal a set member by the set's own rules, so its type has
			// to match the declared member type.
			if (allowed != null && !allowed.contains(object.getAttributeValue(dimension.attribute()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The declared type of the values of the given attribute: the member type of the set of the
	 * selector's dimension on it.
	 * 
	 * @throws IllegalArgumentException
	 *         When the selector has no dimension on the attribute.
	 */
	public Class<?> getAttributeType(StorageSelector<?> selector, String attribute) {
		for (Method getter : configuration(selector).getValue().getMethods()) {
			Dimension dimension = getter.getAnnotation(Dimension.class);
			if (dimension != null && dimension.attribute().equals(attribute)) {
				// Takes the first type argument of the getter's return type, e.g. Set<Integer>
				// gives Integer. A raw Set or a wildcard argument throws ClassCastException.
				return (Class<?>) ((ParameterizedType) getter.getGenericReturnType()).getActualTypeArguments()[0];
			}
		}
		throw new IllegalArgumentException("No dimension on attribute '" + attribute + "'.");
	}

	/**
	 * The model type and the configured interface of the given selector.
	 */
	private Map.Entry<String, Class<? extends StorageSelector<?>>> configuration(StorageSelector<?> selector) {
		// The map has no order, so if a selector implements several configured interfaces, which
		// one is found is not defined.
		for (Map.Entry<String, Class<? extends StorageSelector<?>>> entry : _selectors.entrySet()) {
			if (entry.getValue().isInstance(selector)) {
				return entry;
			}
		}
		throw new IllegalArgumentException("Not a configured selector: " + selector);
	}

	/**
	 * The aggregation of the given name over the attribute "value", see
	 * {@link AbstractStorageAggregation#attribute(String)}: "cnt" counts the selected objects;
	 * "sum", "avg" (the sum over the count of all selected objects), "min" and "max" skip unset
	 * values and give <code>null</code> for an empty selection.
	 * 
	 * @throws IllegalArgumentException
	 *         For an unknown name.
	 */
	public IGenericFunction<Number> getFunction(String name) {
		switch (name) {
			case "cnt":
				return new Aggregation((values, count) -> count);
			case "sum":
				// Tests the object count, not the set values, so selected objects that all lack a
				// value give 0.0, not null.
				return new Aggregation((values, count) -> count == 0 ? null : sum(values));
			case "avg":
				// Divides by all selected objects, unset ones included: values 2 and 4 among 3
				// objects give 2.0, not 3.0.
				return new Aggregation((values, count) -> count == 0 ? null : sum(values) / count);
			case "min":
				// min and max test the set values instead, so they give null when no selected
				// object has a value.
				return new Aggregation((values, count) -> values.isEmpty() ? null : Collections.min(values));
			case "max":
				return new Aggregation((values, count) -> values.isEmpty() ? null : Collections.max(values));
			default:
				throw new IllegalArgumentException("No function '" + name + "'.");
		}
	}

	private static Double sum(List<Double> values) {
		double result = 0;
		for (Double value : values) {
			// Unboxing cannot fail, because unset values are left out before aggregation.
			result += value;
		}
		return result;
	}

	private static class Aggregation extends AbstractStorageAggregation {

		private final BiFunction<List<Double>, Integer, Number> _aggregate;

		Aggregation(BiFunction<List<Double>, Integer, Number> aggregate) {
			_aggregate = aggregate;
		}

		@Override
		protected Number aggregate(List<Double> values, int count) {
			return _aggregate.apply(values, count);
		}

	}

	/**
	 * The module of the {@link StorageService}.
	 */
	public static final class Module extends BasicRuntimeModule<StorageService> {

		/** The module. */
		public static final Module INSTANCE = new Module();

		private Module() {
			// Singleton.
		}

		@Override
		protected StorageService newImplementationInstance() {
			return new StorageService();
		}

	}

}
