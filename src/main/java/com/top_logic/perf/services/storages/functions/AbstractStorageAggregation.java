package com.top_logic.perf.services.storages.functions;

import com.top_logic.basic.func.IGenericFunction;
import com.top_logic.knowledge.objects.KnowledgeItem;
import com.top_logic.perf.services.storages.StorageSelector;
import com.top_logic.perf.services.storages.StorageService;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregation of a numeric attribute over the objects that the {@link StorageSelector} given to
 * {@link #invoke(Object...)} selects.
 */
public abstract class AbstractStorageAggregation implements IGenericFunction<Number> {

	/**
	 * attribute changes this instance in place, so the change applies to every later call of this
	 * function.
	 */
	private String _attribute = "value";

	/**
	 * Aggregates the attribute of the given name instead of "value".
	 * 
	 * @return This function.
	 */
	public AbstractStorageAggregation attribute(String name) {
		_attribute = name;
		return this;
	}

	/**
	 * The aggregate over the objects that the selector, the one argument, selects.
	 * 
	 * @throws IllegalArgumentException
	 *         When the attribute is not numeric.
	 */
	@Override
	public Number invoke(Object... args) {
		// Only the first argument is used. No argument throws ArrayIndexOutOfBoundsException, and
		// a non-selector throws ClassCastException.
		StorageSelector<?> selector = (StorageSelector<?>) args[0];
		StorageService service = StorageService.getInstance();
		// Needs a Dimension on the attribute in the selector interface, even when the selector
		// sets no values for it, or getAttributeType throws.
		if (!Number.class.isAssignableFrom(service.getAttributeType(selector, _attribute))) {
			throw new IllegalArgumentException("Attribute '" + _attribute + "' is not numeric.");
		}
		List<KnowledgeItem> objects = service.selectItems(selector);
		List<Double> values = new ArrayList<>();
		for (KnowledgeItem object : objects) {
			Object value = object.getAttributeValue(_attribute);
			if (value != null) {
				values.add(((Number) value).doubleValue());
			}
		}
		// Unset values are dropped from the list but still counted in objects.size(), so the
		// aggregate can tell selected objects apart from set values.
		return aggregate(values, objects.size());
	}

	/**
	 * The aggregate of the given values.
	 * 
	 * @param values
	 *        The values that are set.
	 * @param count
	 *        The number of selected objects, with or without value.
	 */
	protected abstract Number aggregate(List<Double> values, int count);

}
