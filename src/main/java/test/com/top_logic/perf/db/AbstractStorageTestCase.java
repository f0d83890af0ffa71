package test.com.top_logic.perf.db;

import com.top_logic.basic.config.InstantiationContext;
import com.top_logic.basic.config.SimpleInstantiationContext;
import com.top_logic.basic.db.model.DBSchema;
import com.top_logic.basic.db.model.DBTable;
import com.top_logic.basic.db.model.util.DBSchemaUtils;
import com.top_logic.basic.sql.ConnectionPool;
import com.top_logic.basic.sql.ConnectionPoolRegistry;
import com.top_logic.knowledge.service.CommitHandler;
import com.top_logic.knowledge.service.KnowledgeBaseException;
import com.top_logic.knowledge.service.KnowledgeBaseFactory;
import com.top_logic.knowledge.service.ThreadLocalCommitable;
import com.top_logic.knowledge.service.Transaction;
import com.top_logic.perf.db.DBStorage;

import java.sql.SQLException;

import test.com.top_logic.basic.BasicTestCase;

/**
 * Basic utilities for test cases for storage implementations.
 * 
 * @see test.com.top_logic.perf.TestDimensionalStorage
 * @see test.com.top_logic.perf.db.AbstractStorageTestCase
 */
public abstract class AbstractStorageTestCase extends BasicTestCase {

	/** The currently running transaction. */
	static Transaction inProgress;

    public AbstractStorageTestCase(String name) {
		super(name);
	}

	/** Do a commit on storage */
	public static void commit() throws KnowledgeBaseException {
        // inProgress is set only by begin, so calling commit or rollback first throws a
        // NullPointerException.
        inProgress.commit();
	}

	/** Rolls back the running transaction. */
	public static void rollback() throws KnowledgeBaseException {
		inProgress.rollback();
	}

	/** Do a begin on storage */
	public static void begin(ThreadLocalCommitable commitable) {
		// The transaction is opened before the storage joins the commit handler; each begin
		// replaces the previous transaction reference.
		inProgress = KnowledgeBaseFactory.getInstance().getDefaultKnowledgeBase().beginTransaction();
		commitable.begin((CommitHandler) KnowledgeBaseFactory.getInstance().getDefaultKnowledgeBase());
	}

	/** Commit previous changes and begin next */
	public static void commitBegin(ThreadLocalCommitable commitable) throws KnowledgeBaseException {
		// If the commit throws, no new transaction is begun.
		commit();
		begin(commitable);
	}

	/** Drops the table of the given storage and recreates it. */
	public static <S extends DBStorage> S reset(S storage) throws SQLException {
		try {
			// Any SQLException from dropping is ignored, so reset also works when the table does
			// not exist yet.
			storage.dropTable();
		} catch (SQLException ex) {
			// probably no table. Not really a problem.
		}
		DBStorage.Config storageConfig = storage.getConfig();
		DBSchema dbSchema = DBSchemaUtils.newDBSchema();

		dbSchema.getTables().add(getStorageTable(storageConfig));
		ConnectionPool pool = ConnectionPoolRegistry.getConnectionPool(storageConfig.getConnectionPool());
		// The schema holds only this storage's table and is created in the storage's own
		// connection pool.
		DBSchemaUtils.createTables(pool, dbSchema);
		return storage;
	}

	/**
	 * Create a table for a storage based on the given configuration.
	 */
	private static DBTable getStorageTable(DBStorage.Config storageConfig) {
		InstantiationContext context = SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY;
		// This context makes an invalid table setup throw at once instead of collecting errors.
		return context.getInstance(storageConfig.getTableSetup()).createTableDeclaration();
	}

}
