/*
 * Tests the XML layer: annotated fields, a hand-written collector and a keyed map filled from a
 * file; static settings set through type transformers; and a zone read from a parsed node, with
 * its geometry. Each test writes its XML to a temporary file first.
 */
package melvavik.data;

import static org.junit.Assert.*;

import melvavik.annotations.XmlField;
import melvavik.configurations.TransformFactory;
import melvavik.configurations.XMLConfig;
import melvavik.data.xml.base.XMLCollector;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLMap;
import melvavik.data.xml.base.XMLObject;
import melvavik.example.LibraryExample;
import melvavik.geometry.Point2D;
import melvavik.geometry.Point3D;
import melvavik.geometry.ShapeRect;
import melvavik.logger.Logger;

import gnu.trove.map.TIntObjectMap;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public enum Level { LOW, HIGH }

	/**
	 * XMLConfig fills these static fields by name, and they keep their values for the rest of the
	 * run.
	 */
	public static class Settings
	{
		public static String NAME;
		public static int COUNT;
		public static Level LEVEL;
		public static boolean FLAG;
		public static int[] IDS;
		public static TIntObjectMap<String> NAMES;
		public static Object UNKNOWN;
	}

	public static class Item extends XMLObject
	{
		@XmlField(propertyName = "id")
		int _id;
		@XmlField(nodeName = "title")
		String _title;
		@XmlField(propertyName = "level")
		Level _level;
		/**
		 * The price text goes through cents before it is stored: "1.5" becomes round(1.5 * 100) =
		 * 150.
		 */
		@XmlField(nodeName = "price", set = "cents")
		int _price;
		@XmlField(nodeName = "tags")
		Tags _tags = new Tags();

		Integer cents(String text) { return Math.round(Float.parseFloat(text) * 100); }
	}

	/**
	 * Walks only element children, so whitespace or text between tags is skipped: <t>a</t><t>b</t>
	 * gives [a, b].
	 */
	public static class Tags implements XMLCollector
	{
		List<String> names = new ArrayList<>();

		public void load(Node node)
		{
			for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE)
					names.add(n.getTextContent());
		}
	}

	public static class Catalog extends XMLFile
	{
		@XmlField(propertyName = "owner")
		String _owner;
		ItemMap _items = new ItemMap();

		/**
		 * Hands the parser the existing _items map for an <items> node, so parsed items land where
		 * the test reads them; other names get null.
		 */
		protected XMLObject createNew(String nodeName, NamedNodeMap attributes)
		{
			return nodeName.equals("items") ? _items : null;
		}

		public void addObject(XMLObject obj)
		{
		}
	}

	public static class ItemMap extends XMLMap<Integer, Item>
	{
		public ItemMap()
		{
			super("item", Item.class);
		}

		/**
		 * Items are keyed by id, so two items with the same id take one entry.
		 */
		protected Integer getKey(Item element)
		{
			return element._id;
		}
	}

	@BeforeClass
	public static void init()
	{
		// Library classes log through Logger, so it is pointed at the console before any test
		// runs.
		Logger.init(LibraryExample.CONSOLE);
	}

	private File write(String name, String text) throws Exception
	{
		File f = tmp.newFile(name);
		try (FileWriter w = new FileWriter(f))
		{
			w.write(text);
		}
		return f;
	}

	@Test
	public void loadsAnnotatedFieldsListsAndMapsFromAFile() throws Exception
	{
		Catalog c = new Catalog();
		// Three items with ids 1, 2 and 2, plus an <other> element: only <item> nodes count, and
		// the later id 2 replaces the earlier, giving two entries.
		c.parseFile(write("catalog.xml", "<catalog owner='shop'><items>"
				+ "<item id='1' level='high'><title>Scanner</title><price>1.5</price><tags><t>a</t><t>b</t></tags></item>"
				+ "<item id='2' level='0'><title>Cable</title></item>"
				+ "<item id='2'><title>Cable 2</title></item><other id='3'/></items></catalog>"));
		assertTrue(c.isLoaded());
		assertEquals("shop", c._owner);
		assertEquals(2, c._items.size());
		Item scanner = c._items.get(1);
		assertEquals("Scanner", scanner._title);
		assertEquals(Level.HIGH, scanner._level);
		assertEquals(150, scanner._price);
		assertEquals(List.of("a", "b"), scanner._tags.names);
		assertEquals("Cable 2", c._items.get(2)._title);

		Catalog broken = new Catalog();
		// An unclosed root is not well-formed XML, so loading fails and isLoaded stays false.
		broken.parseFile(write("broken.xml", "<catalog owner='x'>"));
		assertFalse(broken.isLoaded());
	}

	@Test
	public void configSetsStaticFieldsThroughTransformers() throws Exception
	{
		// COUNT is set twice: ' 7' is trimmed to 7, and the later 'seven' cannot convert, so 7
		// stays; MISSING names no field, and UNKNOWN, typed Object, has no transformer.
		XMLConfig.load(Settings.class, write("config.xml", "<config><set name='NAME' val='terminal'/><set name='COUNT' val=' 7'/>"
				+ "<set name='LEVEL' val='High'/><set name='FLAG' val='true'/><set name='IDS' val='1, x,3'/><set name='NAMES' val='{1=a,2=b}'/>"
				+ "<set name='MISSING' val='1'/><set name='UNKNOWN' val='1'/><set name='COUNT' val='seven'/></config>"));
		assertEquals("terminal", Settings.NAME);
		assertEquals(7, Settings.COUNT);
		assertEquals(Level.HIGH, Settings.LEVEL);
		assertTrue(Settings.FLAG);
		// '1, x,3' gives {1, 3}: only the element that is not a number is dropped, not the whole
		// array.
		assertArrayEquals(new int[] {1, 3}, Settings.IDS);
		assertEquals("b", Settings.NAMES.get(2));
		assertNull(Settings.UNKNOWN);
		assertNull(TransformFactory.getTransformer(Object.class));

		// A config file that does not exist changes nothing already set.
		XMLConfig.load(Settings.class, new File(tmp.getRoot(), "none.xml"));
		assertEquals("terminal", Settings.NAME);
	}

	@Test
	public void zoneFromXmlContainsPoints() throws Exception
	{
		ShapeRect zone = new ShapeRect();
		zone.load(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(write("zone.xml", "<zone zMin='0' zMax='10' exclude='true'><point x='-5' y='0'/><point x='5' y='20'/></zone>")).getDocumentElement());
		assertTrue(zone.isOk());
		assertTrue(zone.isExclude());
		assertTrue(zone.contains(new Point3D(5, 20, 10)));
		assertFalse(zone.contains(new Point3D(0, 10, 11)));
		assertFalse(zone.contains(6, 10));
		// The middle y of 0 and 20 is 10; x 10 lies 5 past the edge at x 5, with y 20 on the other
		// edge, so the distance is 5.
		assertEquals(10, zone.getMiddleY());
		assertEquals(5.0, zone.getDistanceToZone(10, 20), 0.001);
		assertTrue(zone.contains(zone.getRandomLocation()));
		assertTrue(zone.intersectsRectangle(4, 30, -30, 1));
		assertTrue(zone.intersectsRectangle(-10, 10, 5, 6));
		assertFalse(zone.intersectsRectangle(100, 110, 100, 110));

		Point3D a = new Point3D(0, 0, 0);
		// 60000 squared is 3.6 billion, above Integer.MAX_VALUE, so these checks come out wrong if
		// squares are taken in int.
		assertEquals(60000.0, a.distanceTo(new Point3D(60000, 0, 0)), 0.001);
		assertEquals(60000.0, a.distanceTo(-60000, 0), 0.001);
		assertFalse(a.isInRadius(50000, 0, 40000));
		assertEquals("5:10", new Point2D(0, 0).findPointOnLine(new Point2D(-2, -4), 10).toString());
		assertEquals("10:5", new Point2D(0, 0).findPointOnLine(new Point2D(-4, -2), 10).toString());
	}
}
