package com.top_logic.perf.db;

import com.top_logic.basic.col.TupleFactory;

/**
 * The values stored at one coordinate of a {@link DBStorage}, one per value column.
 */
public interface StorageTuple extends TupleFactory.Tuple {

	/**
	 * Sets the element at the given index.
	 */
	void set(int index, Object value);

}
