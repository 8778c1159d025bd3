/*
 * Tests the JSON parser and printer, their errors, element conversion by pack, and JObject's
 * mapping of annotated fields, nested objects, lists and keyed maps to JSON and back.
 */
package melvavik.json;

import static org.junit.Assert.*;

import melvavik.annotations.JSONCollection;
import melvavik.annotations.JSONField;
import melvavik.annotations.JSONable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonTest
{
	public static class Skill
	{
		@JSONField(name = "id")
		int _id;
		@JSONField(name = "title")
		String _title;
	}

	@JSONable
	public static class Address
	{
		@JSONField(name = "city")
		String _city;
	}

	/**
	 * Person's array and put methods answer with empty values, because the tests only call store
	 * and load on it.
	 */
	public static class Person extends JObject
	{
		@JSONField(name = "name")
		String _name;
		/**
		 * Stored as the text "age 42" through ageText and read back through parseAge.
		 */
		@JSONField(name = "age", get = "ageText", set = "parseAge")
		int _age;
		@JSONField(name = "photo")
		byte[] _photo;
		@JSONField(name = "since")
		java.util.Date _since;
		@JSONField(name = "skills")
		@JSONCollection(elementClass = Skill.class)
		List<Skill> _skills = new ArrayList<>();
		/**
		 * Entries are keyed by each Skill's _id, so loading the skills rebuilds the map as 5 ->
		 * scan.
		 */
		@JSONField(name = "byId")
		@JSONCollection(elementClass = Skill.class, mapKeyField = "_id")
		Map<Integer, Skill> _byId = new HashMap<>();
		@JSONField(name = "known")
		@JSONCollection(elementClass = Skill.class, mapKeyField = "_id", tryLoadExists = true)
		Map<Integer, Skill> _known = new HashMap<>();
		@JSONField(name = "address")
		Address _address = new Address();
		/**
		 * METHOD_NONE for both get and set leaves the field out of the JSON, as has("secret")
		 * being false shows.
		 */
		@JSONField(name = "secret", get = METHOD_NONE, set = METHOD_NONE)
		String _secret = "hidden";

		String ageText() { return "age " + _age; }
		int parseAge(String text) { return Integer.parseInt(text.replace("age ", "")); }

		public int length() { return 0; }
		public Object get(int index) { return null; }
		public JObject put(int index, Object value) { return this; }
		public JObject put(String key, Object value) { return this; }
		public String toString() { return _name; }
	}

	@Test
	public void parsesAndPrintsObjectsAndArrays()
	{
		JSONObject o = new JSONObject(" {\"a\": 1, \"b\": [true, null, 2.5, \"x\\\"y\\n\\u0041\"], \"c\": {\"d\": -3000000000}} ");
		assertEquals(1, o.getInt("a"));
		JSONArray b = o.getJSONArray("b");
		assertEquals(4, b.length());
		assertEquals(Boolean.TRUE, b.get(0));
		assertNull(b.get(1));
		assertEquals("x\"y\nA", b.getString(3));
		assertEquals(-3000000000L, o.getJSONObject("c").getLong("d"));
		// Printed with no spaces; parsing the printed text and printing it again gives the same
		// text.
		assertEquals("{\"a\":1,\"b\":[true,null,2.5,\"x\\\"y\\nA\"],\"c\":{\"d\":-3000000000}}", o.toString());
		assertEquals(o.toString(), new JSONObject(o.toString()).toString());
		assertEquals("[1,[2,3],{\"k\":\"v\"}]", new JSONArray().put(1).put(new int[] {2, 3}).put(Map.of("k", "v")).toString());
	}

	@Test
	public void rejectsMalformedTextAndMissingValues()
	{
		// Each must throw JSONException: unclosed, missing colon, trailing comma, missing comma,
		// bad literal, text after the end, a bare string and empty text.
		for (String bad : new String[] {"{", "{\"a\" 1}", "{\"a\":1,}", "[1 2]", "{\"a\":tru}", "[1] x", "\"a\"", ""})
			try
			{
				if (bad.startsWith("["))
					new JSONArray(bad);
				else
					new JSONObject(bad);
				fail("parsed " + bad);
			}
			catch (JSONException e)
			{
				// expected
			}
		JSONObject o = new JSONObject("{\"s\":\"abc\"}");
		// A missing key or a value of the wrong type throws rather than giving null or 0.
		try { o.get("missing"); fail(); } catch (JSONException e) { }
		try { o.getInt("s"); fail(); } catch (JSONException e) { }
		try { o.getJSONArray("s"); fail(); } catch (JSONException e) { }
		// Person.load reports bad text by returning false, not by throwing.
		assertFalse(new Person().load("{broken"));
	}

	@Test
	public void packsElementsForParameterTypes()
	{
		JSONArray a = new JSONArray("[\"7\", 3, 2.5, true, {\"k\":1}]");
		assertEquals("7", a.pack(0, String.class));
		// pack converts to the type asked for: "7" to 7, and 3 to 3L or 3.0; true cannot become an
		// int, so that call throws.
		assertEquals(7, a.pack(0, int.class));
		assertEquals(3L, a.pack(1, Long.class));
		assertEquals(3.0, a.pack(1, double.class));
		assertEquals(2.5f, a.pack(2, float.class));
		assertEquals(Boolean.TRUE, a.pack(3, boolean.class));
		assertEquals(1, ((JSONObject) a.pack(4, JSONObject.class)).getInt("k"));
		try { a.pack(3, int.class); fail(); } catch (JSONException e) { }
	}

	@Test
	public void storesAndLoadsAnnotatedObjects()
	{
		Person p = new Person();
		p._name = "Ann";
		p._age = 42;
		p._photo = new byte[] {1, 2, (byte) 250};
		p._since = new java.util.Date(1000L);
		Skill s = new Skill();
		s._id = 5;
		s._title = "scan";
		p._skills.add(s);
		p._byId.put(5, s);
		p._address._city = "Riga";

		JSONObject json = (JSONObject) p.store();
		assertEquals("age 42", json.getString("age"));
		// The bytes 1, 2 and 250 are written in Base64 as AQL6.
		assertEquals("AQL6", json.getString("photo"));
		assertFalse(json.has("secret"));
		assertEquals("Riga", json.getJSONObject("address").getString("city"));

		Person q = new Person();
		assertTrue(q.load(json.toString()));
		assertEquals("Ann", q._name);
		assertEquals(42, q._age);
		assertArrayEquals(p._photo, q._photo);
		assertEquals(p._since, q._since);
		assertEquals(1, q._skills.size());
		assertEquals("scan", q._skills.get(0)._title);
		assertEquals("scan", q._byId.get(5)._title);
		assertEquals("Riga", q._address._city);

		// The element with no id does not stop the load, and the one with id 6 is kept under that
		// key.
		assertTrue(q.load("{\"known\":[{\"title\":\"no id\"},{\"id\":6,\"title\":\"six\"}]}"));
		assertEquals("six", q._known.get(6)._title);
	}
}
