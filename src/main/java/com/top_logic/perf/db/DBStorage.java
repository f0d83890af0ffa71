package com.top_logic.perf.db;

import static com.top_logic.perf.DimensionalStorage.ALL;

import com.top_logic.base.time.TimeRangeIterator;
import com.top_logic.basic.DummyIDFactory;
import com.top_logic.basic.TLID;
import com.top_logic.basic.col.TupleFactory;
import com.top_logic.basic.config.InstantiationContext;
import com.top_logic.basic.db.model.DBColumn;
import com.top_logic.basic.db.model.DBTable;
import com.top_logic.basic.sql.ConnectionPool;
import com.top_logic.basic.sql.ConnectionPoolRegistry;
import com.top_logic.basic.sql.DBHelper;
import com.top_logic.basic.sql.DBType;
import com.top_logic.dob.attr.MOPrimitive;
import com.top_logic.dob.sql.SQLH;
import com.top_logic.knowledge.service.CommitHandler;
import com.top_logic.knowledge.service.Revision;
import com.top_logic.knowledge.service.ThreadLocalCommitable;
import com.top_logic.perf.DimUtil;
import com.top_logic.perf.DimensionFault;
import com.top_logic.perf.DimensionalException;
import com.top_logic.perf.DimensionalStorage;
import com.top_logic.perf.excep.FixedDimensionException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * {@link DimensionalStorage} keeping its entries in a database table: one column per dimension,
 * one per stored value.
 * 
 * <p>
 * A versioned storage keeps every change: a row is valid from the commit that wrote it
 * (<code>REV_MIN</code>) to the commit before the one that replaced or removed it
 * (<code>REV_MAX</code>). A storage with auto-identity gives each entry an identifier that it
 * keeps while it exists. Changes are made inside the running commit of the {@link CommitHandler}
 * given to {@link #begin(CommitHandler)}.
 * </p>
 */
public class DBStorage implements DimensionalStorage, ThreadLocalCommitable {

	/** Order argument for results in no particular order. */
	public static final int[] NO_ORDER_BY = {};

	/** Dimension telling plan from actual values. */
	public static final Config.Column PLAN_ACTUAL_DIM = createStringColumn("planActual");

	/**
	 * Fixed column names: REV_MIN and REV_MAX exist only in a versioned table, IDENTIFIER only
	 * with auto-identity.
	 */
	private static final String REV_MIN = "REV_MIN";

	private static final String REV_MAX = "REV_MAX";

	private static final String IDENTIFIER = "IDENTIFIER";

	/**
	 * Configuration of a {@link DBStorage}.
	 */
	public static class Config implements InstantiationContext.ImplementationConfig<DBStorage> {

		/**
		 * A column of the storage's table.
		 */
		public static class Column {

			final String _name;

			final Class<?> _type;

			final DBType _dbType;

			final int _size;

			final boolean _mandatory;

			Column(String name, Class<?> type, DBType dbType, int size, boolean mandatory) {
				_name = name;
				_type = type;
				_dbType = dbType;
				_size = size;
				_mandatory = mandatory;
			}

			/**
			 * The name of the column.
			 */
			public String getName() {
				return _name;
			}

			/**
			 * The database name set for the column, "" when none is set and the name is mangled.
			 */
			public String getDBNameOrDefault() {
				return "";
			}

			/**
			 * The name in the database: no database name can be set, so the mangled name.
			 */
			String dbName() {
				// The only name used in the database; every key and value column is referenced by
				// it.
				return SQLH.mangleDBName(_name);
			}

			/**
			 * The given value as value of this column's type.
			 */
			Object toJava(Object value) {
				// Values read through JDBC can come back as another number type; this brings them
				// to the column type. Example: a Long read for an Integer column becomes an
				// Integer.
				if (value == null || _type.isInstance(value)) {
					return value;
				}
				// A value that is neither null nor of the column type must be a Number, else the
				// cast fails.
				Number number = (Number) value;
				if (_type == TLID.class) {
					return new TLID(number.longValue());
				} else if (_type == Double.class) {
					return number.doubleValue();
				} else if (_type == Integer.class) {
					return number.intValue();
				} else if (_type == Byte.class) {
					return number.byteValue();
				}
				// Numbers for other column types are kept unconverted.
				return value;
			}

		}

		final Class<? extends DBStorage> _implementationClass;

		final String _connectionPool;

		final String _tableName;

		final Column[] _keyColumns;

		final Column[] _valueColumns;

		final Class<?> _valueType;

		final boolean _fixed;

		final boolean _versioned;

		final boolean _autoId;

		Config(Class<? extends DBStorage> implementationClass, String connectionPool, String tableName,
				Column[] keyColumns, Column[] valueColumns, Class<?> valueType, boolean fixed, boolean versioned,
				boolean autoId) {
			_implementationClass = implementationClass;
			_connectionPool = connectionPool;
			_tableName = tableName;
			_keyColumns = keyColumns;
			_valueColumns = valueColumns;
			_valueType = valueType;
			_fixed = fixed;
			_versioned = versioned;
			_autoId = autoId;
		}

		@Override
		public Class<? extends DBStorage> getImplementationClass() {
			return _implementationClass;
		}

		/**
		 * The name of the connection pool of the storage's database.
		 */
		public String getConnectionPool() {
			return _connectionPool;
		}

		/**
		 * The configuration of the {@link TableSetup} declaring the storage's table.
		 */
		public TableSetup.Config getTableSetup() {
			return new TableSetup.Config(this);
		}

	}

	/**
	 * Declares the table of a {@link DBStorage}.
	 */
	public static class TableSetup {

		/**
		 * Configuration of a {@link TableSetup}.
		 */
		public static class Config implements InstantiationContext.ImplementationConfig<TableSetup> {

			final DBStorage.Config _storage;

			Config(DBStorage.Config storage) {
				_storage = storage;
			}

			@Override
			public Class<? extends TableSetup> getImplementationClass() {
				return TableSetup.class;
			}

		}

		private final DBStorage.Config _storage;

		/**
		 * Creates a {@link TableSetup} from its configuration.
		 */
		public TableSetup(InstantiationContext context, Config config) {
			_storage = config._storage;
		}

		/**
		 * The table: key columns, value columns, the revision columns when versioned and the
		 * identifier column with auto-identity.
		 */
		public DBTable createTableDeclaration() {
			// The table name is used as configured, while column names are mangled.
			DBTable table = new DBTable(_storage._tableName);
			for (DBStorage.Config.Column key : _storage._keyColumns) {
				// Key columns are never mandatory, since null is an ordinary coordinate.
				table.getColumns().add(new DBColumn(key.dbName(), key._dbType, key._size, false));
			}
			for (DBStorage.Config.Column value : _storage._valueColumns) {
				table.getColumns().add(new DBColumn(value.dbName(), value._dbType, value._size, value._mandatory));
			}
			if (_storage._versioned) {
				// Both revision columns are mandatory; a row still valid carries Long.MAX_VALUE in
				// REV_MAX.
				table.getColumns().add(new DBColumn(REV_MIN, DBType.LONG, 0, true));
				table.getColumns().add(new DBColumn(REV_MAX, DBType.LONG, 0, true));
			}
			if (_storage._autoId) {
				table.getColumns().add(new DBColumn(IDENTIFIER, DBType.ID, 0, true));
			}
			return table;
		}

	}

	private final Config _config;

	private final ConnectionPool _pool;

	private final Config.Column[] _keys;

	private final Config.Column[] _values;

	/**
	 * Each thread has its own running commit: set by begin, dropped by commit and rollback.
	 */
	private final ThreadLocal<CommitHandler> _handler = new ThreadLocal<>();

	/** The range of each dimension, <code>null</code> where it has none. */
	protected TimeRangeIterator[] timeRanges;

	/**
	 * Creates a {@link DBStorage} from its configuration.
	 */
	public DBStorage(InstantiationContext context, Config config) throws SQLException {
		_config = config;
		_pool = ConnectionPoolRegistry.getConnectionPool(config._connectionPool);
		_keys = config._keyColumns;
		_values = config._valueColumns;
		// One slot per dimension, all null until a subclass fills them.
		timeRanges = new TimeRangeIterator[_keys.length];
	}

	/**
	 * Configuration of a storage.
	 * 
	 * @param implementationClass
	 *        The class of the storage.
	 * @param connectionPool
	 *        The name of the connection pool of the database.
	 * @param tableName
	 *        The table of the storage.
	 * @param keyColumns
	 *        One column per dimension.
	 * @param valueColumns
	 *        The columns of the stored values.
	 * @param valueType
	 *        The type of the stored values.
	 * @param isFixed
	 *        Whether the storage refuses every change.
	 * @param versioned
	 *        Whether every change stays readable at older revisions.
	 * @param hasAutoId
	 *        Whether each entry gets an identifier.
	 */
	public static Config config(Class<? extends DBStorage> implementationClass, String connectionPool,
			String tableName, Config.Column[] keyColumns, Config.Column[] valueColumns, Class<?> valueType,
			boolean isFixed, boolean versioned, boolean hasAutoId) {
		return new Config(implementationClass, connectionPool, tableName, keyColumns, valueColumns, valueType,
			isFixed, versioned, hasAutoId);
	}

	/**
	 * {@link #config(Class, String, String, Config.Column[], Config.Column[], Class, boolean, boolean, boolean)}
	 * without identifiers.
	 */
	public static Config configNoAutoId(Class<? extends DBStorage> implementationClass, String connectionPool,
			String tableName, Config.Column[] keyColumns, Config.Column[] valueColumns, Class<?> valueType,
			boolean isFixed, boolean versioned) {
		return config(implementationClass, connectionPool, tableName, keyColumns, valueColumns, valueType, isFixed,
			versioned, false);
	}

	/**
	 * {@link #config(Class, String, String, Config.Column[], Config.Column[], Class, boolean, boolean, boolean)}
	 * for double values.
	 */
	public static Config configDoubleValue(Class<? extends DBStorage> implementationClass, String connectionPool,
			String tableName, Config.Column[] keyColumns, Config.Column[] valueColumns, boolean isFixed,
			boolean versioned, boolean hasAutoId) {
		return config(implementationClass, connectionPool, tableName, keyColumns, valueColumns, Double.class,
			isFixed, versioned, hasAutoId);
	}

	/**
	 * {@link #configDoubleValue(Class, String, String, Config.Column[], Config.Column[], boolean, boolean, boolean)}
	 * without identifiers.
	 */
	public static Config configDoubleValueNoAutoId(Class<? extends DBStorage> implementationClass,
			String connectionPool, String tableName, Config.Column[] keyColumns, Config.Column[] valueColumns,
			boolean isFixed, boolean versioned) {
		return configDoubleValue(implementationClass, connectionPool, tableName, keyColumns, valueColumns, isFixed,
			versioned, false);
	}

	/**
	 * A column of the given name holding values of the given class.
	 */
	public static Config.Column createColumn(String name, Class<?> type) {
		if (type == TLID.class) {
			return new Config.Column(name, type, DBType.ID, 0, false);
		}
		for (MOPrimitive primitive : MOPrimitive.values()) {
			if (primitive.getInstanceClass() == type) {
				return createColumn(name, primitive);
			}
		}
		throw new IllegalArgumentException("No column type for " + type);
	}

	/**
	 * A column of the given name and type.
	 */
	public static Config.Column createColumn(String name, MOPrimitive type) {
		return createColumn(name, type, false, type.getDBType(), 0);
	}

	/**
	 * A column of the given name and type.
	 * 
	 * @param mandatory
	 *        Whether the column must not be <code>null</code>.
	 * @param size
	 *        The size of the database type, 0 for none.
	 */
	public static Config.Column createColumn(String name, MOPrimitive type, boolean mandatory, DBType dbType,
			int size) {
		return new Config.Column(name, type.getInstanceClass(), dbType, size, mandatory);
	}

	/**
	 * A column of the given name holding strings.
	 */
	public static Config.Column createStringColumn(String name) {
		return createColumn(name, MOPrimitive.STRING);
	}

	/**
	 * A column of the given name holding identifiers.
	 */
	public static Config.Column createIdColumn(String name) {
		return createColumn(name, TLID.class);
	}

	/**
	 * The column "value" holding doubles.
	 */
	public static Config.Column createDefaultDoubleValueColumn() {
		return createColumn("value", MOPrimitive.DOUBLE);
	}

	/**
	 * The value columns of a storage of single strings.
	 */
	public static Config.Column[] createSingleStringValueColumn() {
		return new Config.Column[] { createColumn("value", MOPrimitive.STRING) };
	}

	/**
	 * The value columns of a storage of single doubles.
	 */
	public static Config.Column[] createSingleDoubleValueColumn() {
		return new Config.Column[] { createDefaultDoubleValueColumn() };
	}

	/**
	 * The configuration of this storage.
	 */
	public Config getConfig() {
		return _config;
	}

	@Override
	public int getNumDimensions() {
		return _keys.length;
	}

	/**
	 * The names of the dimensions.
	 */
	public String[] getDimensions() {
		String[] result = new String[_keys.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = _keys[i]._name;
		}
		return result;
	}

	/**
	 * The unit of the stored values; this storage configures none.
	 */
	public String getStorageUnit() {
		return null;
	}

	/**
	 * Whether values of the given class can be stored.
	 */
	public boolean isSupported(Class<?> type) {
		return _config._valueType.isAssignableFrom(type);
	}

	@Override
	public TimeRangeIterator getTimeRangeIterator(Object[] vector) {
		// Only the range of the first ALL position; a vector without ALL fails in nullPos.
		return timeRanges[DimUtil.nullPos(vector)];
	}

	/**
	 * Whether each entry has an identifier.
	 */
	public boolean hasAutoIdentifier() {
		return _config._autoId;
	}

	/**
	 * The SQL dialect of the storage's database.
	 */
	public DBHelper getDbHelper() {
		return _pool.getSQLDialect();
	}

	/**
	 * The SQL dialect of the storage's database.
	 */
	public DBHelper getSQLDialect() {
		return getDbHelper();
	}

	@Override
	public void begin(CommitHandler handler) {
		// The handler is bound to the calling thread only; a change from another thread fails in
		// revision().
		_handler.set(handler);
		handler.join(this);
	}

	@Override
	public void commit() throws SQLException {
		// Removed before the database call, so the thread has no running commit even when the
		// commit fails.
		_handler.remove();
		_pool.getConnection().commit();
	}

	@Override
	public void rollback() throws SQLException {
		_handler.remove();
		_pool.getConnection().rollback();
	}

	/**
	 * Creates the tuple of the values of an entry.
	 * 
	 * @param identifier
	 *        The identifier of the entry, <code>null</code> without auto-identity.
	 */
	protected StorageTuple createValueTuple(TLID identifier) {
		return new DefaultStorageTuple(_values.length == 1, _values.length);
	}

	/**
	 * Creates an entry, an {@link AbstractStorageEntry}.
	 * 
	 * @param identifier
	 *        The identifier of the entry, <code>null</code> without auto-identity.
	 */
	protected StorageTuple createKeyValueTuple(TLID identifier) {
		// The identifier is captured here and handed to createValueTuple when the value tuple is
		// first needed.
		return new AbstractStorageEntry() {
			@Override
			public String[] getTypes(int index) {
				// An index below the key count names one key column; any higher index names all
				// value columns.
				Config.Column[] columns = index < _keys.length ? new Config.Column[] { _keys[index] } : _values;
				String[] result = new String[columns.length];
				for (int i = 0; i < result.length; i++) {
					result[i] = columns[i]._type.getName();
				}
				return result;
			}

			@Override
			public int size() {
				return _keys.length;
			}

			@Override
			protected StorageTuple createValue() {
				return createValueTuple(identifier);
			}
		};
	}

	/**
	 * Stores the given value at the given coordinates; <code>null</code> removes the entry.
	 * 
	 * @return Whether the stored value changed.
	 */
	public boolean setValueAt(Object[] vector, Object value) throws DimensionalException {
		// A fixed storage fails here, before a running commit is even needed.
		checkChangeable();
		DBRowMatcher[] matchers = matchers(vector);
		long revision = revision();
		Object[] row = currentRow(matchers);
		// split gives null for a null value, the removal case.
		Object[] values = split(value);
		if (row == null) {
			if (value == null) {
				return false;
			}
			// A new entry gets a fresh identifier; a replaced one keeps its own below.
			insert(vector, values, _config._autoId ? DummyIDFactory.createId() : null, revision);
			return true;
		}
		// The row holds the values first and the identifier last, so only its first columns are
		// compared; an equal value writes nothing.
		if (value != null && Arrays.equals(values, Arrays.copyOf(row, _values.length))) {
			return false;
		}
		// Remove before insert: the removal matches every current row with REV_MIN equal to this
		// commit, so an inserted row would be deleted with them.
		remove(matchers, revision);
		if (value != null) {
			// Keeps the identifier across the replacement.
			insert(vector, values, _config._autoId ? identifier(row) : null, revision);
		}
		return true;
	}

	/**
	 * The value at the given coordinates, <code>null</code> when there is none.
	 */
	public Object getValueAt(Object[] vector) {
		return getValueAt(vector, Revision.CURRENT);
	}

	/**
	 * The value at the given coordinates in the given revision.
	 */
	public Object getValueAt(Object[] vector, Revision revision) {
		StorageTuple tuple = getTuple(vector, revision);
		return tuple == null ? null : AbstractStorageEntry.valueOf(tuple);
	}

	/**
	 * The tuple of the values at the given coordinates, <code>null</code> when there is none.
	 */
	public StorageTuple getTuple(Object[] vector) {
		return getTuple(vector, Revision.CURRENT);
	}

	private StorageTuple getTuple(Object[] vector, Revision revision) {
		List<StorageTuple> entries = getTuplesFor(vector, revision, null, NO_ORDER_BY);
		// With ALL in the vector several entries can match; the first one read is used.
		return entries.isEmpty() ? null : ((AbstractStorageEntry) entries.get(0)).getStorageValue();
	}

	/**
	 * The identifier of the entry at the given coordinates, <code>null</code> when there is none
	 * or the storage has no auto-identity.
	 */
	public TLID getIdentifier(Object[] vector) {
		Object[] row = currentRow(matchers(vector));
		return row == null || !_config._autoId ? null : identifier(row);
	}

	/**
	 * The entries matching the given vector in the given revision.
	 * 
	 * @param condition
	 *        Additional SQL condition, <code>null</code> or "" for none.
	 * @param orderBy
	 *        The indices of the dimensions to order by.
	 */
	public List<StorageTuple> getTuplesFor(Object[] vector, Revision revision, String condition, int[] orderBy) {
		return entries(matchers(vector), revision, condition, orderBy);
	}

	/**
	 * The entries whose coordinates are among the given ones in the given revision.
	 * 
	 * @param coords
	 *        The allowed coordinates of each dimension, <code>null</code> for any.
	 */
	public List<StorageTuple> getTuplesFor(Object[][] coords, Revision revision, int[] orderBy) {
		return entries(matchers(coords), revision, null, orderBy);
	}

	/**
	 * The current entries whose coordinates are among the given ones.
	 */
	public List<StorageTuple> getTuplesFor(Object[][] coords, int[] orderBy) {
		return getTuplesFor(coords, Revision.CURRENT, orderBy);
	}

	private List<StorageTuple> entries(DBRowMatcher[] matchers, Revision revision, String condition,
			int[] orderBy) {
		List<String> order = new ArrayList<>();
		for (int dimension : orderBy) {
			order.add(ref(_keys[dimension].dbName()));
		}
		// Keys, then values, then the identifier with auto-identity; the loop below reads each row
		// by these positions.
		String columns = String.join(", ", refs(_keys)) + ", " + valueColumns();
		List<StorageTuple> result = new ArrayList<>();
		for (Object[] row : select(columns, matchers, revision, condition,
			order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order))) {
			AbstractStorageEntry entry =
				(AbstractStorageEntry) createKeyValueTuple(_config._autoId ? identifier(row) : null);
			for (int i = 0; i < _keys.length; i++) {
				entry.set(i, _keys[i].toJava(row[i]));
			}
			StorageTuple value = entry.getStorageValue();
			for (int i = 0; i < _values.length; i++) {
				value.set(i, _values[i].toJava(row[_keys.length + i]));
			}
			// Records the revision that was asked for, not the one in which the row was written.
			entry.setRevision(revision);
			result.add(entry);
		}
		return result;
	}

	/**
	 * The values of the given value column by the coordinates at the {@link #ALL} positions of the
	 * given vector.
	 */
	public Map<TupleFactory.Tuple, Object> getSingleValuesFor(Object[] vector, int valueIndex) {
		return getSingleValuesFor(vector, valueIndex, Revision.CURRENT);
	}

	/**
	 * The values of the given value column by the coordinates at the {@link #ALL} positions of the
	 * given vector in the given revision.
	 */
	public Map<TupleFactory.Tuple, Object> getSingleValuesFor(Object[] vector, int valueIndex, Revision revision) {
		// Each result key holds the coordinates at the open positions, ascending. Example: for
		// {ALL, "x", ALL} the key holds the coordinates of dimensions 0 and 2.
		int[] open = DimUtil.orderIndex(vector);
		Map<TupleFactory.Tuple, Object> result = new HashMap<>();
		for (StorageTuple tuple : getTuplesFor(vector, revision, null, NO_ORDER_BY)) {
			AbstractStorageEntry entry = (AbstractStorageEntry) tuple;
			Object[] key = new Object[open.length];
			for (int i = 0; i < open.length; i++) {
				key[i] = entry.get(open[i]);
			}
			result.put(TupleFactory.newTuple(key), entry.getStorageValue().get(valueIndex));
		}
		return result;
	}

	/**
	 * Whether there are current entries matching the given vector.
	 */
	public boolean hasValuesFor(Object[] vector) {
		return count(matchers(vector), Revision.CURRENT, null) > 0;
	}

	/**
	 * Whether there are current entries whose coordinates are among the given ones.
	 */
	public boolean hasValuesFor(Object[][] coords) {
		return hasValuesFor(coords, Revision.CURRENT, null);
	}

	/**
	 * Whether there are entries whose coordinates are among the given ones in the given revision,
	 * meeting the given SQL condition (<code>null</code> or "" for none).
	 */
	public boolean hasValuesFor(Object[][] coords, Revision revision, String condition) {
		return count(matchers(coords), revision, condition) > 0;
	}

	/**
	 * The number of current entries matching the given vector.
	 */
	public int count(Object[] vector) {
		return count(matchers(vector), Revision.CURRENT, null);
	}

	private int count(DBRowMatcher[] matchers, Revision revision, String condition) {
		// COUNT(*) always yields exactly one row.
		return ((Number) select("COUNT(*)", matchers, revision, condition, "").get(0)[0]).intValue();
	}

	/**
	 * The distinct coordinates of the given dimension of the current entries whose coordinates are
	 * among the given ones and that meet the given SQL condition (<code>null</code> or "" for
	 * none).
	 */
	public List<Object> getCoords(Object[][] coords, int dimension, String condition) {
		return coords(dimension, matchers(coords), condition);
	}

	/**
	 * The distinct coordinates of the given dimension of the current entries between the given
	 * vectors.
	 */
	public List<Object> getCoords(int dimension, Object[] from, Object[] to) {
		return coords(dimension, matchers(from, to), null);
	}

	private List<Object> coords(int dimension, DBRowMatcher[] matchers, String condition) {
		List<Object> result = new ArrayList<>();
		// DISTINCT is done in SQL; the result comes in no particular order.
		for (Object[] row : select("DISTINCT " + ref(_keys[dimension].dbName()), matchers, Revision.CURRENT,
			condition, "")) {
			result.add(_keys[dimension].toJava(row[0]));
		}
		return result;
	}

	/**
	 * The smallest and largest coordinate of the given dimension of the current entries between the
	 * given vectors, two <code>null</code>s when there is none.
	 */
	public Object[] getMinMaxCoord(int dimension, Object[] from, Object[] to) {
		String column = ref(_keys[dimension].dbName());
		// MIN and MAX yield one row even without matches, then with two nulls, which toJava keeps.
		Object[] row = select("MIN(" + column + "), MAX(" + column + ")", matchers(from, to), Revision.CURRENT,
			null, "").get(0);
		return new Object[] { _keys[dimension].toJava(row[0]), _keys[dimension].toJava(row[1]) };
	}

	/**
	 * The revisions, ascending, in which the current entries matching the given vector were
	 * written.
	 */
	public List<Long> getChangeRevisions(Object[] vector) {
		return getChangeRevisions(vector, Revision.CURRENT);
	}

	/**
	 * The revisions, ascending, in which the entries matching the given vector valid in the given
	 * revision were written.
	 */
	public List<Long> getChangeRevisions(Object[] vector, Revision revision) {
		List<Long> result = new ArrayList<>();
		// REV_MIN exists only in a versioned table; elsewhere this query fails.
		for (Object[] row : select("DISTINCT " + ref(REV_MIN), matchers(vector), revision, null,
			" ORDER BY " + ref(REV_MIN))) {
			result.add(((Number) row[0]).longValue());
		}
		return result;
	}

	/**
	 * The given aggregate function (such as "SUM") of the first value column over the current rows
	 * that the matchers, one per dimension, accept.
	 */
	public double aggregate(DBRowMatcher[] matchers, String function) {
		// Only the first value column is aggregated; NULL, as for no rows, is returned as 0.
		Object result = select(function + '(' + ref(_values[0].dbName()) + ')', matchers, Revision.CURRENT, null,
			"").get(0)[0];
		return result == null ? 0 : ((Number) result).doubleValue();
	}

	/**
	 * The given aggregate function of the first value column over the current rows that the
	 * matchers accept and that meet the given SQL condition, grouped by the given columns.
	 * 
	 * @return The aggregate by the values of the grouping columns; by the empty list without
	 *         grouping.
	 */
	public Map<List<String>, Double> aggregateWithExtraCondition(DBRowMatcher[] matchers, String function,
			String condition, String[] groupColumns) {
		// The group columns go into the SQL as given, not referenced through the dialect.
		String group = String.join(", ", groupColumns);
		String aggregate = function + '(' + ref(_values[0].dbName()) + ')';
		// Keeps the order in which the database returns the rows.
		Map<List<String>, Double> result = new LinkedHashMap<>();
		for (Object[] row : select(group.isEmpty() ? aggregate : group + ", " + aggregate, matchers,
			Revision.CURRENT, condition, group.isEmpty() ? "" : " GROUP BY " + group)) {
			List<String> key = new ArrayList<>();
			for (int i = 0; i < groupColumns.length; i++) {
				// Group values become strings; a NULL stays null.
				key.add(Objects.toString(row[i], null));
			}
			Object value = row[groupColumns.length];
			// Without GROUP BY there is a single row, stored under the empty key.
			result.put(key, value == null ? null : ((Number) value).doubleValue());
		}
		return result;
	}

	@Override
	public int clear(Object[] vector) throws DimensionalException {
		checkChangeable();
		return remove(matchers(vector), revision());
	}

	/**
	 * Removes the entries matching the given vector whose coordinate at the {@link #ALL} position
	 * lies from the first to the second of the given coordinates, both included.
	 * 
	 * @return The number of entries removed.
	 */
	public int clearValues(Object[] vector, Object[] range) throws DimensionalException {
		checkChangeable();
		DBRowMatcher[] matchers = matchers(vector);
		// Only the first ALL position is restricted to the range; further ALL positions still
		// match anything.
		matchers[DimUtil.nullPos(vector)] = RowMatcherFactory.newRangeMatcher(range[0], range[1]);
		return remove(matchers, revision());
	}

	/**
	 * Removes all entries.
	 * 
	 * @return The number of entries removed.
	 */
	public int clearAll() throws DimensionalException {
		// Goes through clear, so a fixed storage refuses it too.
		return clear(DimUtil.newAllVector(_keys.length));
	}

	@Override
	public int copy(Object[] source, Object[] target) throws DimensionalException {
		checkSameShape(source, target);
		List<StorageTuple> entries = getTuplesFor(source, Revision.CURRENT, null, NO_ORDER_BY);
		for (StorageTuple tuple : entries) {
			AbstractStorageEntry entry = (AbstractStorageEntry) tuple;
			// The whole value tuple is passed on, and split takes it apart column by column.
			setValueAt(targetOf(entry, target), entry.getStorageValue());
		}
		// Counts the source entries, including targets that already held an equal value and were
		// left unchanged.
		return entries.size();
	}

	/**
	 * Fails when the {@link #ALL} positions of the given vectors differ.
	 */
	static void checkSameShape(Object[] source, Object[] target) {
		// Compares open positions, not coordinates. Example: {ALL, "a"} and {ALL, "b"} both give
		// {0} and pass; {"a", ALL} gives {1} and fails.
		if (!Arrays.equals(DimUtil.orderIndex(source), DimUtil.orderIndex(target))) {
			throw new DimensionFault(
				"ALL positions differ: " + Arrays.toString(source) + " and " + Arrays.toString(target));
		}
	}

	/**
	 * The given target vector with the coordinates of the given entry at its {@link #ALL}
	 * positions.
	 */
	static Object[] targetOf(AbstractStorageEntry entry, Object[] target) {
		// A copy per entry, so the given target keeps its ALL markers for the next entry.
		Object[] result = target.clone();
		for (int i = 0; i < result.length; i++) {
			if (result[i] == ALL) {
				result[i] = entry.get(i);
			}
		}
		return result;
	}

	@Override
	public int move(Object[] source, Object[] target) throws DimensionalException {
		// Copy, then clear, both in the running commit; the result is the count of the copy.
		int result = copy(source, target);
		clear(source);
		return result;
	}

	/**
	 * Refreshes the database statistics of the table.
	 */
	public void analyzeTable() throws SQLException {
		execute(getDbHelper().analyzeTable(_config._tableName));
	}

	/**
	 * Drops the table, when it exists.
	 */
	public void dropTable() throws SQLException {
		execute("DROP TABLE IF EXISTS " + _config._tableName);
	}

	private void execute(String sql) throws SQLException {
		try (Statement statement = _pool.getConnection().createStatement()) {
			statement.execute(sql);
		}
	}

	private void checkChangeable() throws FixedDimensionException {
		if (_config._fixed) {
			throw new FixedDimensionException("Storage " + _config._tableName + " has fixed dimensions.");
		}
	}

	/**
	 * The number that the running commit gets.
	 */
	private long revision() {
		// Rows written now get this number as REV_MIN; rows removed now get this number minus one
		// as REV_MAX.
		CommitHandler handler = _handler.get();
		if (handler == null) {
			throw new IllegalStateException("No commit running: call begin() first.");
		}
		return handler.getNextCommitNumber();
	}

	/**
	 * The values, the identifier and the first revision of the current row matching the given
	 * matchers, <code>null</code> when there is none.
	 */
	private Object[] currentRow(DBRowMatcher[] matchers) {
		// Reads the value columns and the identifier only; with several matching rows, the first
		// one read is used.
		List<Object[]> rows = select(valueColumns(), matchers, Revision.CURRENT, null, "");
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		for (int i = 0; i < _values.length; i++) {
			// Only the value columns are converted; the identifier stays a raw number for
			// identifier().
			row[i] = _values[i].toJava(row[i]);
		}
		return row;
	}

	/**
	 * The value columns, followed by the identifier column with auto-identity.
	 */
	private String valueColumns() {
		return String.join(", ", refs(_values)) + (_config._autoId ? ", " + ref(IDENTIFIER) : "");
	}

	/**
	 * The identifier of a row read with {@link #valueColumns()} last.
	 */
	private TLID identifier(Object[] row) {
		// Valid only for a row read with auto-identity, since otherwise the last column is a
		// value.
		return new TLID(((Number) row[row.length - 1]).longValue());
	}

	private Object[] split(Object value) {
		if (value == null) {
			return null;
		}
		Object[] result = new Object[_values.length];
		for (int i = 0; i < result.length; i++) {
			// A value that is not a tuple goes into every value column. Example: with two value
			// columns, 5.0 gives {5.0, 5.0}.
			result[i] = _values[i].toJava(value instanceof StorageTuple ? ((StorageTuple) value).get(i) : value);
		}
		return result;
	}

	private void insert(Object[] vector, Object[] values, TLID identifier, long revision) {
		// Columns and params are built in the same order and must stay aligned with the
		// placeholders.
		List<String> columns = new ArrayList<>(refs(_keys));
		columns.addAll(refs(_values));
		List<Object> params = new ArrayList<>();
		for (int i = 0; i < _keys.length; i++) {
			params.add(_keys[i].toJava(vector[i]));
		}
		params.addAll(Arrays.asList(values));
		if (_config._versioned) {
			columns.add(ref(REV_MIN));
			columns.add(ref(REV_MAX));
			params.add(revision);
			// Long.MAX_VALUE marks a row valid until it is removed.
			params.add(Long.MAX_VALUE);
		}
		// A null identifier leaves the column out, as without auto-identity.
		if (identifier != null) {
			columns.add(ref(IDENTIFIER));
			params.add(identifier);
		}
		update("INSERT INTO " + _config._tableName + " (" + String.join(", ", columns) + ") VALUES ("
			+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ')', params);
	}

	/**
	 * Removes the current rows that the given matchers accept: a versioned row written before the
	 * running commit stays valid up to the commit before it.
	 * 
	 * @return The number of rows removed.
	 */
	private int remove(DBRowMatcher[] matchers, long revision) {
		List<Object> params = new ArrayList<>();
		// Without versioning, rows are simply deleted.
		if (!_config._versioned) {
			return update("DELETE FROM " + _config._tableName + where(matchers, Revision.CURRENT, null, params),
				params);
		}
		// The SET parameter must come before those that where() adds, and the REV_MIN parameter
		// after them, to match the order of the placeholders.
		params.add(revision - 1);
		// Rows from earlier commits end at the commit before this one. Example: in commit 7, a row
		// with REV_MIN 3 gets REV_MAX 6.
		String sql = "UPDATE " + _config._tableName + " SET " + ref(REV_MAX) + " = ?"
			+ where(matchers, Revision.CURRENT, ref(REV_MIN) + " < ?", params);
		params.add(revision);
		int result = update(sql, params);
		// Fresh parameters for the second statement.
		params.clear();
		// A row written in this same commit would end before it starts, so it is deleted instead.
		// Example: in commit 7, a row with REV_MIN 7 would otherwise get REV_MAX 6.
		sql = "DELETE FROM " + _config._tableName + where(matchers, Revision.CURRENT, ref(REV_MIN) + " = ?", params);
		params.add(revision);
		return result + update(sql, params);
	}

	DBRowMatcher[] matchers(Object[] vector) {
		DBRowMatcher[] result = new DBRowMatcher[_keys.length];
		for (int i = 0; i < result.length; i++) {
			// Exactly one coordinate per fixed position; null is passed on as an ordinary
			// coordinate.
			result[i] = vector[i] == ALL ? RowMatcherFactory.getAnythingMatcher()
				: RowMatcherFactory.newInMatcher(Collections.singletonList(vector[i]));
		}
		return result;
	}

	DBRowMatcher[] matchers(Object[][] coords) {
		DBRowMatcher[] result = new DBRowMatcher[_keys.length];
		for (int i = 0; i < result.length; i++) {
			// A coordinate array shorter than the dimensions leaves the later dimensions
			// unrestricted, as null does.
			result[i] = i < coords.length && coords[i] != null ? RowMatcherFactory.newInMatcher(Arrays.asList(coords[i]))
				: RowMatcherFactory.getAnythingMatcher();
		}
		return result;
	}

	private DBRowMatcher[] matchers(Object[] from, Object[] to) {
		DBRowMatcher[] result = matchers(from);
		for (int i = 0; i < result.length; i++) {
			// Positions where from holds ALL stay unrestricted and equal coordinates stay exact;
			// only differing ones become a range. Example: from {"a", 1, ALL} and to {"a", 5, ALL}
			// give a range from 1 to 5 at dimension 1.
			if (from[i] != ALL && !Objects.equals(from[i], to[i])) {
				result[i] = RowMatcherFactory.newRangeMatcher(from[i], to[i]);
			}
		}
		return result;
	}

	/**
	 * The WHERE clause selecting the rows that the given matchers, one per dimension, accept in the
	 * given revision and that meet the given SQL condition.
	 */
	private String where(DBRowMatcher[] matchers, Revision revision, String condition, List<Object> params) {
		// 1=1 lets every condition follow with AND, even when no matcher adds one.
		StringBuilder result = new StringBuilder(" WHERE 1=1");
		for (int i = 0; i < matchers.length; i++) {
			// Each matcher adds its parameters to params as it builds its text, so their order
			// follows the dimensions.
			String match = matchers[i].condition(ref(_keys[i].dbName()), params, getDbHelper().getMaxSetSize());
			if (match != null) {
				result.append(" AND ").append(match);
			}
		}
		if (_config._versioned) {
			// Selects the rows valid at the given commit n, those with REV_MIN <= n <= REV_MAX.
			result.append(" AND ").append(ref(REV_MIN)).append(" <= ? AND ").append(ref(REV_MAX)).append(" >= ?");
			params.add(revision.getCommitNumber());
			params.add(revision.getCommitNumber());
		}
		if (condition != null && !condition.isEmpty()) {
			// The caller's condition comes last and in parentheses, so an OR inside it stays
			// within the AND; its own parameters must be added after this call.
			result.append(" AND (").append(condition).append(')');
		}
		return result.toString();
	}

	private List<Object[]> select(String columns, DBRowMatcher[] matchers, Revision revision, String condition,
			String tail) {
		List<Object> params = new ArrayList<>();
		String sql = "SELECT " + columns + " FROM " + _config._tableName
			+ where(matchers, revision, condition, params) + tail;
		// The statement and the result set are closed even when reading fails.
		try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
			List<Object[]> rows = new ArrayList<>();
			int width = result.getMetaData().getColumnCount();
			while (result.next()) {
				Object[] row = new Object[width];
				for (int i = 0; i < width; i++) {
					row[i] = result.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException ex) {
			// Unchecked, carrying the SQL text and the SQLException as cause.
			throw new DimensionFault("Query failed: " + sql, ex);
		}
	}

	private int update(String sql, List<Object> params) {
		try (PreparedStatement statement = prepare(sql, params)) {
			return statement.executeUpdate();
		} catch (SQLException ex) {
			throw new DimensionFault("Update failed: " + sql, ex);
		}
	}

	private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
		PreparedStatement statement = _pool.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			Object param = params.get(i);
			// A TLID is bound as its long value.
			statement.setObject(i + 1, param instanceof TLID ? ((TLID) param).longValue() : param);
		}
		return statement;
	}

	private List<String> refs(Config.Column[] columns) {
		List<String> result = new ArrayList<>();
		for (Config.Column column : columns) {
			result.add(ref(column.dbName()));
		}
		return result;
	}

	private String ref(String columnName) {
		// Column names are quoted as the dialect requires.
		return getDbHelper().columnRef(columnName);
	}

}
