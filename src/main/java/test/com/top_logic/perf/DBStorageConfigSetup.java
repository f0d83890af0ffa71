package test.com.top_logic.perf;

import com.top_logic.basic.col.TupleFactory;

import junit.framework.Test;

import test.com.top_logic.basic.NestableTestSetup;
import test.com.top_logic.basic.RearrangableTestSetup;

/**
 * Test setup class to test all possible configs of {@link DBStorage}.
 * 
 */
class DBStorageConfigSetup extends RearrangableTestSetup {
	
	/** Enumerates all possible combinations of attributes of {@link DBStorage}'s Config **/
	enum StorageType {
		VERSIONED_AUTOID(true, true),
		VERSIONED_NOID(true, false),
		UNVERSIONED_AUTOID(false, true),
		UNVERSIONED_NOID(false, false);
		
		/** whether this type should be versioned */
		final boolean _versioned;
		/** whether this type should be auto-identified */
		final boolean _autoId;
		
		/** Creates a {@link StorageType} */
		StorageType(boolean versioned, boolean autoId) {
			_versioned = versioned;
			_autoId = autoId;
		}
		
		/** {@inheritDoc} */
		@Override
		public String toString() {
			final String versioned = _versioned ? "versioned" : "unversioned";
			final String autoId = _autoId ? "auto-identity" : "no-identity";
			return '(' + versioned + ", " + autoId + ')';
		}
	}
	
	/** The multi setup counter for this class **/
	private static NestableTestSetup.MultipleSetupCounter SETUP_CNT = newMultipleCounter();
	
	/** the type for this instance */
	private final StorageType _type;

	/** Static type of storages. */
	static StorageType GLOBAL_TYPE;

	/**
	 * Creates a {@link DBStorageConfigSetup}.
	 * 
	 * @param test
	 *        the inner test to be wrapped
	 * @param type
	 *        the determines which type of {@link DBStorage} is setup
	 */
	public DBStorageConfigSetup(Test test, StorageType type) {
		// Each storage type gets its own counter from the class-wide counter, so setups of
		// different types are counted separately.
		super(test, SETUP_CNT.getCounterFor(type));
		setName(getClass().getName() + ' ' + type);
		_type = type;
	}

	@Override
	public Object configKey() {
		// The type is part of the key, so two setups that differ only in storage type never have
		// equal keys.
		return TupleFactory.newTuple(super.configKey(), _type);
	}

	@Override
	protected void doSetUp() throws Exception {
		// Static so that storages built inside the wrapped test can read the active type through
		// TLPerfSetup; only one type is active at a time.
		GLOBAL_TYPE = _type;
	}

	@Override
	protected void doTearDown() throws Exception {
		// Once cleared, reading the type through TLPerfSetup throws a NullPointerException.
		GLOBAL_TYPE = null;
	}

}
