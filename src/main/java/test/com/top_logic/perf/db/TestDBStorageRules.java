package test.com.top_logic.perf.db;

import static com.top_logic.perf.DimensionalStorage.ALL;

import com.top_logic.basic.config.SimpleInstantiationContext;
import com.top_logic.knowledge.service.HistoryUtils;
import com.top_logic.knowledge.service.KnowledgeBaseFactory;
import com.top_logic.knowledge.service.Revision;
import com.top_logic.perf.db.DBStorage;

import junit.framework.Test;

import test.com.top_logic.perf.TLPerfSetup;

/**
 * Rules of {@link DBStorage} that its callers rely on: coordinate lists, rewrites within one
 * commit and writes outside a commit.
 */
public class TestDBStorageRules extends AbstractStorageTestCase {

	private DBStorage _storage;

	/**
	 * Creates a {@link TestDBStorageRules}.
	 */
	public TestDBStorageRules(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Table RULES has two string coordinates, a and b, and one string value; versioning and
		// automatic identifiers follow the test setup.
		_storage = reset(new DBStorage(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,
			DBStorage.config(DBStorage.class, "default", "RULES", new DBStorage.Config.Column[] {
				DBStorage.createStringColumn("a"), DBStorage.createStringColumn("b") },
				DBStorage.createSingleStringValueColumn(), String.class, false, TLPerfSetup.isVersionedStorage(),
				TLPerfSetup.isAutoIdStorage())));
	}

	@Override
	protected void tearDown() throws Exception {
		// The table is dropped after each test, and the next setUp creates it again.
		_storage.dropTable();
		super.tearDown();
	}

	/**
	 * A <code>null</code> member of a coordinate list matches the <code>null</code> coordinate, an
	 * empty list matches nothing, and missing lists match anything.
	 */
	public void testCoordinateLists() throws Exception {
		begin(_storage);
		_storage.setValueAt(new Object[] { null, "x" }, "1");
		_storage.setValueAt(new Object[] { "a", "x" }, "2");
		_storage.setValueAt(new Object[] { "b", "y" }, "3");
		commit();

		// The list for coordinate a holds null and "a", which match the first and second entries
		// but not the "b" entry: 2.
		assertEquals(2, _storage.getTuplesFor(new Object[][] { { null, "a" } }, DBStorage.NO_ORDER_BY).size());
		// Only the first entry has a null a together with x as b.
		assertTrue(_storage.hasValuesFor(new Object[][] { { null }, { "x" } }));
		assertFalse(_storage.hasValuesFor(new Object[][] { { null }, { "y" } }));
		// An empty list for a matches no entry, although three entries exist.
		assertFalse(_storage.hasValuesFor(new Object[][] { {} }));
		// The values of coordinate 1 (b) among the entries whose a is "b".
		assertEquals(list("y"), _storage.getCoords(new Object[][] { { "b" } }, 1, null));
	}

	/**
	 * Writing a coordinate twice in one commit leaves one entry, changed in that commit, with the
	 * identifier it got first.
	 */
	public void testRewriteInOneCommit() throws Exception {
		Object[] vector = { "a", "x" };
		begin(_storage);
		_storage.setValueAt(vector, "1");
		// The identifier is read after the first write, so that the second write must keep it.
		Object identifier = _storage.getIdentifier(vector);
		_storage.setValueAt(vector, "2");
		commit();

		// ALL in both coordinates counts every entry: the second write left one.
		assertEquals(1, _storage.count(new Object[] { ALL, ALL }));
		assertEquals("2", _storage.getValueAt(vector));
		assertEquals(identifier, _storage.getIdentifier(vector));
		if (TLPerfSetup.isVersionedStorage()) {
			// Both writes share the one commit, so it is the only change revision.
			assertEquals(list(Long.valueOf(inProgress.getCommitRevision().getCommitNumber())),
				_storage.getChangeRevisions(vector));
			// In the revision before that commit the entry did not exist yet.
			assertNull(_storage.getValueAt(vector, revisionBefore(inProgress.getCommitRevision())));
		}
	}

	private static Revision revisionBefore(Revision revision) {
		return HistoryUtils.getRevision(revision.getCommitNumber() - 1);
	}

	/**
	 * A write outside a commit is refused and changes nothing.
	 */
	public void testWriteOutsideCommit() throws Exception {
		// The commit is closed at once, so the write below runs with no commit open.
		begin(_storage);
		commit();
		try {
			_storage.setValueAt(new Object[] { "a", "x" }, "1");
			fail("Expected IllegalStateException");
		} catch (IllegalStateException ex) {
			// expected
		}
		// The refused write leaves nothing pending: the next commit succeeds, and no value is
		// stored.
		assertTrue(KnowledgeBaseFactory.getInstance().getDefaultKnowledgeBase().commit());
		assertNull(_storage.getValueAt(new Object[] { "a", "x" }));
	}

	/** Create a test suite for this test case. */
	public static Test suite() {
		return TLPerfSetup.createTLPerfSetup(TestDBStorageRules.class);
	}

}
