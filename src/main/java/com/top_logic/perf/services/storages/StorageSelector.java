package com.top_logic.perf.services.storages;

import com.top_logic.knowledge.service.Revision;

/**
 * Selection of the objects of a model type, made of getters and setters.
 * 
 * <p>
 * Each getter marked with {@link com.top_logic.perf.services.storages.annotations.Dimension}
 * gives a set of allowed values of an attribute, or <code>null</code> for any.
 * </p>
 * 
 * @param <T>
 *        The model type of the selected objects.
 */
public interface StorageSelector<T> {

	/**
	 * The revision to select in, <code>null</code> for the current state.
	 */
	Revision getRevision();

	/**
	 * Sets the revision to select in.
	 */
	void setRevision(Revision revision);

}
