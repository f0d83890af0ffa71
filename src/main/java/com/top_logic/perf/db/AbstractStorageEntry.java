package com.top_logic.perf.db;

import com.top_logic.knowledge.service.Revision;
import com.top_logic.perf.DimUtil;

/**
 * An entry of a {@link DBStorage} as tuple: the keys at the indices <code>0</code> to
 * <code>size() - 1</code>, {@link DimUtil#STORAGE_VALUE} at <code>size()</code> and the stored
 * value at <code>size() + 1</code>.
 */
public abstract class AbstractStorageEntry implements StorageTuple {

	private Object[] _keys;

	private StorageTuple _value;

	private Revision _revision;

	/**
	 * The type names of the element at the given index.
	 */
	public abstract String[] getTypes(int index);

	/**
	 * The number of keys.
	 */
	@Override
	public abstract int size();

	/**
	 * Creates the tuple of the stored values.
	 */
	protected abstract StorageTuple createValue();

	/**
	 * Index size() gives the marker and size() + 1 the value, unwrapped by valueOf; a higher index
	 * fails on the key array. Example: with 3 keys, get(3) is STORAGE_VALUE and get(4) the value.
	 */
	@Override
	public Object get(int index) {
		if (index == size()) {
			return DimUtil.STORAGE_VALUE;
		}
		if (index == size() + 1) {
			return valueOf(getStorageValue());
		}
		return keys()[index];
	}

	/**
	 * Sets the key at the given index.
	 */
	@Override
	public void set(int index, Object value) {
		keys()[index] = value;
	}

	private Object[] keys() {
		// Sized on first use, so the abstract size() is not called while the object is being
		// built.
		if (_keys == null) {
			_keys = new Object[size()];
		}
		return _keys;
	}

	/**
	 * The tuple of the stored values.
	 */
	public StorageTuple getStorageValue() {
		if (_value == null) {
			_value = createValue();
		}
		return _value;
	}

	/**
	 * The revision at which the entry was read.
	 */
	public Revision getRevision() {
		return _revision;
	}

	void setRevision(Revision revision) {
		_revision = revision;
	}

	/**
	 * The stored value that the given tuple stands for.
	 */
	static Object valueOf(StorageTuple tuple) {
		// A tuple of a single value column stands for that value itself.
		if (tuple instanceof DefaultStorageTuple && ((DefaultStorageTuple) tuple).isSingle()) {
			return tuple.get(0);
		}
		return tuple;
	}

}
