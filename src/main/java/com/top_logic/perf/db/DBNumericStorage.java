package com.top_logic.perf.db;

import com.top_logic.basic.config.InstantiationContext;
import com.top_logic.knowledge.service.HistoryUtils;
import com.top_logic.knowledge.service.Revision;
import com.top_logic.perf.DimUtil;
import com.top_logic.perf.DimensionFault;
import com.top_logic.perf.DimensionalException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link DBStorage} of numbers, with sums and bulk numeric changes.
 */
public class DBNumericStorage extends DBStorage {

	/**
	 * Creates a {@link DBNumericStorage} from its configuration.
	 */
	public DBNumericStorage(InstantiationContext context, Config config) throws SQLException {
		super(context, config);
	}

	/**
	 * Stores the given value at the given coordinates.
	 * 
	 * @return Whether the stored value changed.
	 */
	public boolean setValue(Object[] vector, double value) throws DimensionalException {
		return setValueAt(vector, Double.valueOf(value));
	}

	/**
	 * Stores the given value at the given coordinates, where there is no entry yet.
	 * 
	 * @throws DimensionFault
	 *         When there is an entry at the coordinates.
	 */
	public boolean insertValue(Object[] vector, double value) throws DimensionalException {
		// A vector holding ALL fails here whenever any entry matches it.
		if (getTuple(vector) != null) {
			throw new DimensionFault("Entry exists at " + Arrays.toString(vector));
		}
		return setValue(vector, value);
	}

	/**
	 * The value at the given coordinates, 0 when there is none.
	 */
	public double getValue(Object[] vector) {
		return number(getValueAt(vector));
	}

	/**
	 * The value at the given coordinates after the commit of the given number, 0 when there is
	 * none.
	 */
	public double getValue(Object[] vector, long revision) {
		return number(getValueAt(vector, HistoryUtils.getRevision(revision)));
	}

	/**
	 * The sum of the current values matching the given vector, 0 when there is none.
	 */
	public double sum(Object[] vector) {
		// SUM over no rows is NULL in SQL, which aggregate turns into 0.
		return aggregate(matchers(vector), "SUM");
	}

	/**
	 * Adds each entry matching the source vector onto the entry of the target vector with the same
	 * coordinates at the {@link #ALL} positions, creating the missing ones.
	 * 
	 * @return The number of target entries written.
	 * @throws DimensionFault
	 *         When the {@link #ALL} positions of the vectors differ.
	 */
	public int addValues(Object[] source, Object[] target) throws DimensionalException {
		checkSameShape(source, target);
		// All source entries are read before the first write.
		List<StorageTuple> entries = getTuplesFor(source, Revision.CURRENT, null, NO_ORDER_BY);
		for (StorageTuple tuple : entries) {
			AbstractStorageEntry entry = (AbstractStorageEntry) tuple;
			Object[] vector = targetOf(entry, target);
			// The value after the keys is the stored number; a missing target reads as 0, so it is
			// created with the source value.
			setValue(vector, getValue(vector) + number(entry.get(entry.size() + 1)));
		}
		// One target entry per source entry, since both vectors have the same ALL positions.
		return entries.size();
	}

	/**
	 * Reads the current values at the given coordinates of the {@link #ALL} position of the given
	 * vector.
	 * 
	 * @param coords
	 *        The coordinates, sorted.
	 * @param into
	 *        Receives the value of each coordinate found at its index; the others are left as they
	 *        are.
	 * @param found
	 *        Receives whether each coordinate was found at its index; may be <code>null</code>.
	 * @return The number of coordinates found.
	 */
	public int getValues(Object[] vector, Object[] coords, double[] into, BitSet found) {
		int position = DimUtil.nullPos(vector);
		// Only the first ALL position gets the given coordinates; other ALL positions stay null,
		// meaning no restriction, and fixed positions get their one coordinate.
		Object[][] slice = new Object[vector.length][];
		Map<Object, Integer> indices = new HashMap<>();
		for (int i = 0; i < slice.length; i++) {
			slice[i] = i == position ? coords : vector[i] == ALL ? null : new Object[] { vector[i] };
		}
		for (int i = 0; i < coords.length; i++) {
			// A coordinate listed twice keeps its last index.
			indices.put(coords[i], i);
		}
		if (found != null) {
			// Only the bits of the given coordinates are cleared; bits beyond stay as they are.
			found.clear(0, coords.length);
		}
		List<StorageTuple> entries = getTuplesFor(slice, NO_ORDER_BY);
		for (StorageTuple tuple : entries) {
			AbstractStorageEntry entry = (AbstractStorageEntry) tuple;
			int index = indices.get(entry.get(position));
			into[index] = number(entry.get(entry.size() + 1));
			if (found != null) {
				found.set(index);
			}
		}
		// With several ALL positions, one coordinate can match several entries; the last one read
		// wins in into, and each is counted.
		return entries.size();
	}

	/**
	 * Stores the given values at the given coordinates of the {@link #ALL} position of the given
	 * vector where the bit of their index is set, and removes the entries where it is clear.
	 */
	public void setValues(Object[] vector, Object[] coords, double[] values, BitSet set)
			throws DimensionalException {
		int position = DimUtil.nullPos(vector);
		// A copy, so the caller's vector keeps its ALL marker.
		Object[] target = vector.clone();
		for (int i = 0; i < coords.length; i++) {
			target[position] = coords[i];
			// null removes the entry where the bit is clear.
			setValueAt(target, set.get(i) ? Double.valueOf(values[i]) : null);
		}
	}

	private static double number(Object value) {
		// A missing entry reads as 0; any Number is accepted.
		return value == null ? 0 : ((Number) value).doubleValue();
	}

}
