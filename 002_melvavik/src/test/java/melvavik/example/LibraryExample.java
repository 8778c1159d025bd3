/*
 * Each step feeds the next: config values fill the item, the stored row is loaded back by its
 * name, and that loaded object is what goes to JSON and back. Logger.init comes first so the
 * library has somewhere to log from its first call, and the factory is shut down once all database
 * work is done.
 */
package melvavik.example;

import melvavik.annotations.DBField;
import melvavik.annotations.DBIdField;
import melvavik.annotations.DBTable;
import melvavik.annotations.JSONField;
import melvavik.configurations.XMLConfig;
import melvavik.data.StatsSet;
import melvavik.database.DBObject;
import melvavik.database.DatabaseFactory;
import melvavik.geometry.Point3D;
import melvavik.geometry.ShapeRect;
import melvavik.json.JObject;
import melvavik.logger.Logger;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The library as a caller uses it: settings from an XML config, an object stored and loaded
 * again through DBObject, the same object to JSON text and back, and a zone's contains for a
 * point. Arguments: the config file and the zone file.
 */
public class LibraryExample
{
	/** Logs to the console, for a program outside Android */
	public static final Logger.LoggerFactory CONSOLE = name -> new Logger()
	{
		// Warn, error and info go to System.err as level letter, logger name and text, followed by
		// the stack trace when one is given; debug is dropped.
		private void log(String level, String message, Throwable e)
		{
			System.err.println(level + " " + name + ": " + message);
			if (e != null)
				e.printStackTrace();
		}

		@Override public void error(String message) { log("E", message, null); }
		@Override public void error(String message, Throwable e) { log("E", message, e); }
		@Override public void warn(String message) { log("W", message, null); }
		@Override public void warn(String message, Throwable e) { log("W", message, e); }
		@Override public void debug(String message) { }
		@Override public void debug(String message, Throwable e) { }
		@Override public void info(String message) { log("I", message, null); }
		@Override public void info(String message, Throwable e) { log("I", message, e); }
	};

	/**
	 * XMLConfig sets these static fields by name, so a field the file does not set keeps its Java
	 * default.
	 */
	public static class Settings
	{
		public static String DB_URL;
		public static String ITEM_NAME;
		public static int ITEM_PRICE;
		public static int[] ITEM_TAGS;
		public static String POINT;
	}

	@DBTable(name = "items")
	public static class Item extends DBObject
	{
		/**
		 * name is both the primary key and the JSON key, so load finds the row by it.
		 */
		@DBIdField
		@DBField(name = "name")
		@JSONField(name = "name")
		private String _name;
		@DBField(name = "price")
		@JSONField(name = "price")
		private int _price;
	}

	public static void main(String[] args) throws Exception
	{
		Logger.init(CONSOLE);
		XMLConfig.load(Settings.class, new File(args[0]));
		System.out.println("Config: " + Settings.ITEM_NAME + " for " + Settings.ITEM_PRICE + ", tags " + Arrays.toString(Settings.ITEM_TAGS));

		DatabaseFactory db = new DatabaseFactory();
		db.createConnection("org.h2.Driver", Settings.DB_URL, "sa", "");
		db.execute("CREATE TABLE items (name VARCHAR(64) PRIMARY KEY, price INT)");
		Item item = new Item();
		item._name = Settings.ITEM_NAME;
		item._price = Settings.ITEM_PRICE;
		item.store();
		// The StatsSet names the id column and its value; load fills a new Item from that row.
		Item loaded = DBObject.load(Item.class, new StatsSet().set("name", Settings.ITEM_NAME));
		System.out.println("Stored and loaded: " + loaded._name + " for " + loaded._price);

		String json = JObject.store(loaded).toString();
		Item fromJson = new Item();
		// load parses the text and sets the annotated fields of the object it is given.
		JObject.load(fromJson, json);
		System.out.println("JSON: " + json + " -> " + fromJson._name + " for " + fromJson._price);

		ShapeRect zone = new ShapeRect();
		zone.load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[1])).getDocumentElement());
		// Point3D parses its coordinates from the POINT setting.
		Point3D point = new Point3D(Settings.POINT);
		System.out.println("Zone " + zone + " contains " + point + ": " + zone.contains(point));
		db.shutdown();
	}
}
