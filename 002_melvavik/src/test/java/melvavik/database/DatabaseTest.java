/*
 * Runs DBObject, its collections and the table factories against an H2 database kept in memory for
 * the whole run. Tests run in name order and share the data: a removes its char and pet, c empties
 * pets before d fills it, and e shuts the factory down last. Each check counts rows through its
 * own DriverManager connection, so it sees only what has reached the database.
 */
package melvavik.database;

import static org.junit.Assert.*;

import melvavik.annotations.DBField;
import melvavik.annotations.DBIdField;
import melvavik.annotations.DBLinkedObject;
import melvavik.annotations.DBLocalObject;
import melvavik.annotations.DBTable;
import melvavik.configurations.ConfigFile;
import melvavik.data.StatsSet;
import melvavik.example.LibraryExample;
import melvavik.logger.Logger;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * count still works after shutdown.
	 */
	private static final String URL = "jdbc:h2:mem:melvavik;DB_CLOSE_DELAY=-1";
	private static DatabaseFactory db;

	@DBTable(name = "chars", safe = true)
	public static class Char extends DBObject
	{
		@DBIdField
		@DBField(name = "id")
		int _id;
		@DBField(name = "name")
		String _name;
		/**
		 * Written through title and read back through untitle: "Knight" is stored as "Sir Knight"
		 * and loaded as "Knight".
		 */
		@DBField(name = "title", get = "title", set = "untitle")
		String _title;
		/**
		 * Stats has no table of its own; its hp is written to and read from the chars row, as the
		 * count on hp=30 shows.
		 */
		@DBLocalObject
		Stats _stats = new Stats();
		/**
		 * The pet is the row whose owner_id equals id and whose kind is the literal 'main'.
		 */
		@DBLinkedObject(keyFields = "id,'main'", joinFields = "owner_id,kind")
		Pet _pet = new Pet();

		String title() { return "Sir " + _title; }
		String untitle(String value) { return value.replace("Sir ", ""); }
	}

	public static class Stats extends DBObject
	{
		@DBIdField
		@DBField(name = "id")
		int _id;
		@DBField(name = "hp")
		int _hp;
	}

	@DBTable(name = "pets")
	public static class Pet extends DBObject
	{
		@DBIdField
		@DBField(name = "owner_id")
		int _owner;
		@DBField(name = "kind")
		String _kind;
		@DBField(name = "pet_name")
		String _name;
	}

	/** A safe table whose linked parts refuse removal */
	@DBTable(name = "chars", safe = true)
	public static class Locked extends DBObject
	{
		@DBIdField
		@DBField(name = "id")
		int _id;
		@DBLinkedObject(keyFields = "id", joinFields = "owner_id", query = "pets")
		IStoreable _parts = new IStoreable()
		{
			public boolean load(ResultSet rs) { return true; }
			public boolean store(Connection con) { return true; }
			// Throwing here makes Locked.remove return false, and the chars row with id 5 is still
			// there afterwards.
			public boolean remove(Connection con) { throw new IllegalStateException("parts in use"); }
		};
	}

	/**
	 * lazyWrite holds back both stores and removes until DBObject.flush.
	 */
	@DBTable(name = "events", lazyWrite = true)
	public static class Event extends DBObject
	{
		@DBIdField
		@DBField(name = "id")
		int _id;
	}

	public static class Pets extends DBObjectFactory<Pet>
	{
		List<Pet> loaded = new ArrayList<>();

		Pets(String name)
		{
			super(name, Pet.class);
		}

		protected void onLoad(Pet element)
		{
			loaded.add(element);
		}

		/**
		 * Every ? in a factory query gets "1", so ofOwner reads the pets of owner 1.
		 */
		protected String getQueryParameter(int index)
		{
			return "1";
		}
	}

	@BeforeClass
	public static void connect() throws Exception
	{
		Logger.init(LibraryExample.CONSOLE);
		new File(ConfigFile.CONFIG_FOLDER).mkdirs();
		// dao.xml names the factories the tests use: all reads the pets table, ofOwner runs a
		// query sorted by pet_name, and broken queries a table that does not exist.
		Files.writeString(new File(ConfigFile.CONFIG_FOLDER, "dao.xml").toPath(), "<list><factory name='all'><table name='pets'/></factory>"
				+ "<factory name='ofOwner'><query>SELECT * FROM pets WHERE owner_id=? ORDER BY pet_name</query></factory>"
				+ "<factory name='broken'><query>SELECT * FROM nowhere</query></factory></list>");
		db = new DatabaseFactory();
		db.createConnection("org.h2.Driver", URL, "sa", "");
		db.execute("CREATE TABLE chars (id INT PRIMARY KEY, name VARCHAR(32), title VARCHAR(32), hp INT)");
		db.execute("CREATE TABLE pets (owner_id INT, kind VARCHAR(8), pet_name VARCHAR(32))");
		db.execute("CREATE TABLE events (id INT PRIMARY KEY)");
	}

	private static int count(String sql) throws Exception
	{
		try (Connection con = DriverManager.getConnection(URL, "sa", ""); ResultSet rs = con.createStatement().executeQuery(sql))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	private static Pet pet(int owner, String kind, String name)
	{
		Pet p = new Pet();
		p._owner = owner;
		p._kind = kind;
		p._name = name;
		return p;
	}

	@Test
	public void a_storesLoadsUpdatesAndRemovesObjects() throws Exception
	{
		Char c = new Char();
		c._id = c._stats._id = 1;
		c._name = "Ann";
		c._title = "Knight";
		c._stats._hp = 30;
		c._pet = pet(1, "main", "Rex");
		assertTrue(c.store());
		assertTrue(c.isExistsInDB());
		assertEquals(1, count("SELECT COUNT(*) FROM chars WHERE title='Sir Knight' AND hp=30"));

		Char l = DBObject.load(Char.class, new StatsSet().set("id", 1));
		assertEquals("Ann", l._name);
		assertEquals("Knight", l._title);
		assertEquals(30, l._stats._hp);
		assertEquals("Rex", l._pet._name);
		// An id with no row gives null rather than an empty object.
		assertNull(DBObject.load(Char.class, new StatsSet().set("id", 2)));

		l._name = "Bea";
		assertTrue(l.store());
		assertEquals(1, count("SELECT COUNT(*) FROM chars WHERE name='Bea'"));
		// Removing the char also removes its linked pet row.
		assertTrue(l.remove());
		assertEquals(0, count("SELECT COUNT(*) FROM chars"));
		assertEquals(0, count("SELECT COUNT(*) FROM pets"));

		Locked locked = new Locked();
		locked._id = 5;
		assertTrue(locked.store());
		assertFalse(locked.remove());
		assertEquals(1, count("SELECT COUNT(*) FROM chars WHERE id=5"));
	}

	@Test
	public void b_lazyObjectsWaitForFlush() throws Exception
	{
		Event e = new Event();
		e._id = 7;
		assertTrue(e.store());
		// store returns true, but the row appears only after flush; a remove waits the same way,
		// and a store and a remove of id 9 before one flush leave no row.
		assertEquals(0, count("SELECT COUNT(*) FROM events"));
		DBObject.flush(null);
		assertEquals(1, count("SELECT COUNT(*) FROM events"));
		assertTrue(e.remove());
		assertEquals(1, count("SELECT COUNT(*) FROM events"));
		DBObject.flush(null);
		assertEquals(0, count("SELECT COUNT(*) FROM events"));
		e = new Event();
		e._id = 9;
		assertTrue(e.store());
		assertTrue(e.remove());
		DBObject.flush(null);
		assertEquals(0, count("SELECT COUNT(*) FROM events"));
	}

	@Test
	public void c_collectionsLoadRowsAndRemoveElements() throws Exception
	{
		for (String name : new String[] {"Rex", "Tom", "Bob"})
			assertTrue(pet(2, "dog", name).store());
		try (Connection con = db.getConnection(); ResultSet rs = con.createStatement().executeQuery("SELECT * FROM pets"))
		{
			assertTrue(rs.next());
			// The cursor is put on the first row before load, which then takes all three rows.
			DBCollection<Pet> pets = new DBCollection<>(Pet.class);
			assertTrue(pets.load(rs));
			assertEquals(3, pets.size());
		}
		try (Connection con = db.getConnection(); ResultSet rs = con.createStatement().executeQuery("SELECT * FROM pets"))
		{
			assertTrue(rs.next());
			DBHashMap<Pet> map = new DBHashMap<>(Pet.class);
			assertTrue(map.load(rs));
			assertEquals(3, map.size());
			Pet first = map.iterator().next();
			// The cast picks the remove(Object) overload; removing from the map and clearing it
			// also delete the rows, so pets ends empty.
			assertTrue(map.remove((Object) first));
			assertFalse(map.contains(first));
			assertEquals(2, map.size());
			map.clear();
			assertEquals(0, map.size());
		}
		assertEquals(0, count("SELECT COUNT(*) FROM pets"));
	}

	@Test
	public void d_factoriesLoadTablesAndQueries() throws Exception
	{
		pet(1, "cat", "Tom").store();
		pet(1, "cat", "Ada").store();
		pet(3, "cat", "Zed").store();
		Pets all = new Pets("all");
		all.load();
		assertEquals(3, all.loaded.size());
		Pets ofOwner = new Pets("ofOwner");
		ofOwner.load();
		// Sorted by pet_name, Ada comes before Tom, and owner 3's Zed is left out.
		assertEquals("Ada", ofOwner.loaded.get(0)._name);
		assertEquals(2, ofOwner.loaded.size());
		Pets missing = new Pets("missing");
		// A factory name absent from dao.xml loads nothing rather than throwing.
		missing.load();
		assertTrue(missing.loaded.isEmpty());
		java.lang.reflect.Field pool = DatabaseFactory.class.getDeclaredField("_dbSource");
		pool.setAccessible(true);
		// Reads the pool's active count through its private _dbSource field; after the failing
		// query the count must be unchanged, so the connection was given back.
		int active = ((org.apache.commons.dbcp.BasicDataSource) pool.get(db)).getNumActive();
		new Pets("broken").load();
		assertEquals(active, ((org.apache.commons.dbcp.BasicDataSource) pool.get(db)).getNumActive());
	}

	@Test
	public void e_pingsAndShutsDownWithALastFlush() throws Exception
	{
		Connection con = db.getAliveConnection();
		assertTrue(DatabaseFactory.ping(con));
		con.close();
		// ping gives false on a closed connection.
		assertFalse(DatabaseFactory.ping(con));
		Event e = new Event();
		e._id = 8;
		e.store();
		// Event 8 was stored lazily, and shutdown flushes it before closing.
		db.shutdown();
		assertEquals(1, count("SELECT COUNT(*) FROM events WHERE id=8"));
	}
}
