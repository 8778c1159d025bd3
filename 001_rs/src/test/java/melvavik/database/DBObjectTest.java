/*
 * Checks two DBObject behaviours against an in-memory H2 table. An object in a safe table whose
 * linked Parts refuse removal keeps its row. A lazyWrite object that is stored and then removed
 * leaves no row after flush.
 */
package melvavik.database;

import static org.junit.Assert.*;

import melvavik.annotations.DBField;
import melvavik.annotations.DBIdField;
import melvavik.annotations.DBLinkedObject;
import melvavik.annotations.DBTable;
import melvavik.logger.AndroidLogger;
import melvavik.logger.Logger;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RS:Core's own DBObject */
@RunWith(RobolectricTestRunner.class)
public class DBObjectTest {
	@DBTable(name = "items", safe = true)
	public static class Item extends DBObject {
		@DBIdField
		@DBField(name = "id")
		int _id;
		@DBLinkedObject(keyFields = "id", joinFields = "id", query = "parts")
		Parts _parts = new Parts();
	}

	public static class Parts implements IStoreable {
		public boolean load(ResultSet rs) { return true; }
		public boolean store(Connection con) { return true; }
		/**
		 * Throwing here makes the Item's remove fail, which must leave the item's row in place.
		 */
		public boolean remove(Connection con) { throw new IllegalStateException("parts in use"); }
	}

	@DBTable(name = "items", lazyWrite = true)
	public static class Lazy extends DBObject {
		@DBIdField
		@DBField(name = "id")
		int _id;
	}

	private static int count(DatabaseFactory db) throws Exception {
		try (Connection con = db.getConnection(); ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM items")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void failedSafeRemovalsRollBackAndRemovedLazyObjectsStayUnwritten() throws Exception {
		Logger.init(AndroidLogger.INSTANCE);
		DatabaseFactory db = new DatabaseFactory();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so count sees
		// the rows that the objects wrote.
		db.createConnection("org.h2.Driver", "jdbc:h2:mem:rs;DB_CLOSE_DELAY=-1", "sa", "");
		db.execute("CREATE TABLE items (id INT PRIMARY KEY)");
		Item item = new Item();
		item._id = 1;
		assertTrue(item.store());
		// remove reports false, and the row count stays 1 afterwards.
		assertFalse(item.remove());
		assertEquals(1, count(db));

		Lazy lazy = new Lazy();
		lazy._id = 2;
		assertTrue(lazy.store());
		assertTrue(lazy.remove());
		// A count of 1 after flush means only item 1's row exists. Storing and then removing lazy
		// wrote nothing for id 2.
		DBObject.flush(null);
		assertEquals(1, count(db));
		db.shutdown();
	}
}
