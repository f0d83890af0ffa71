/*
 * Declares the selector used to query TestRating objects through the storage service: each getter
 * is bound by @Dimension to one rating attribute (item, indicator, order, detail or value) and
 * holds a set of allowed values for it. Each getter is paired with a setter that fills the set
 * before a selection is run.
 */
package test.com.top_logic.perf.services.storages;

import com.top_logic.basic.config.annotation.Format;
import com.top_logic.perf.services.storages.StorageSelector;
import com.top_logic.perf.services.storages.annotations.Dimension;

import java.util.Set;

import test.com.top_logic.perf.services.storages.model.TestDetail;
import test.com.top_logic.perf.services.storages.model.TestIndicator;
import test.com.top_logic.perf.services.storages.model.TestItem;
import test.com.top_logic.perf.services.storages.model.TestOrder;
import test.com.top_logic.perf.services.storages.model.TestRating;

/**
 * {@link StorageSelector} for {@link TestRating}.
 */
public interface TestStorageSelector extends StorageSelector<TestRating> {

	/**
	 * The tests expect a dimension left unset not to restrict the result, and a null element in a
	 * set to match ratings that lack that attribute.
	 */
	@Dimension(attribute = "item")
	@Format(TransientFormat.class)
	Set<TestItem> getItems();

	void setItems(Set<TestItem> items);

	@Dimension(attribute = "indicator")
	@Format(TransientFormat.class)
	Set<TestIndicator> getIndicators();

	void setIndicators(Set<TestIndicator> indicators);

	@Dimension(attribute = "order")
	@Format(TransientFormat.class)
	Set<TestOrder> getOrders();

	void setOrders(Set<TestOrder> orders);

	@Dimension(attribute = "detail")
	@Format(TransientFormat.class)
	Set<TestDetail> getDetails();

	void setDetails(Set<TestDetail> details);

	@Dimension(attribute = "value")
	@Format(TransientFormat.class)
	Set<Integer> getValues();

	void setValues(Set<Integer> values);

}
