/*
 * Stores members in a LinkedHashMap, so toString writes keys in insertion order; a repeated key
 * keeps its first position but takes the last value. Typed getters throw JSONException for a
 * missing key or a value of the wrong kind. The int-indexed methods store under the index's text,
 * so get(0) reads key "0".
 */
package melvavik.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON object: keys keep the order in which they were put.
 */
public class JSONObject extends JObject
{
	private final Map<String, Object> _map = new LinkedHashMap<String, Object>();

	public JSONObject()
	{
	}

	public JSONObject(String text)
	{
		JSONParser parser = new JSONParser(text);
		JSONObject o = parser.readObject();
		// Rejects text after the closing brace.
		parser.end();
		_map.putAll(o._map);
	}

	public boolean has(String key)
	{
		return _map.containsKey(key);
	}

	public Object get(String key)
	{
		// A missing key throws, but a key stored with null returns null; has() tells the two
		// apart.
		if (!_map.containsKey(key))
			throw new JSONException("JSONObject[" + JSONParser.quote(key) + "] not found");
		return _map.get(key);
	}

	public int getInt(String key)
	{
		// Values stored as text convert too: "7" gives 7, while true throws.
		return JSONParser.toNumber(get(key), key).intValue();
	}

	public long getLong(String key)
	{
		return JSONParser.toNumber(get(key), key).longValue();
	}

	public double getDouble(String key)
	{
		return JSONParser.toNumber(get(key), key).doubleValue();
	}

	public String getString(String key)
	{
		Object o = get(key);
		if (o == null)
			throw new JSONException("JSONObject[" + JSONParser.quote(key) + "] is null");
		return o.toString();
	}

	public JSONArray getJSONArray(String key)
	{
		Object o = get(key);
		if (o instanceof JSONArray)
			return (JSONArray) o;
		throw new JSONException("JSONObject[" + JSONParser.quote(key) + "] is not a JSONArray");
	}

	public JSONObject getJSONObject(String key)
	{
		Object o = get(key);
		if (o instanceof JSONObject)
			return (JSONObject) o;
		throw new JSONException("JSONObject[" + JSONParser.quote(key) + "] is not a JSONObject");
	}

	@Override
	public JSONObject put(String key, Object value)
	{
		_map.put(key, value);
		return this;
	}

	@Override
	public int length()
	{
		return _map.size();
	}

	/** Keys that are indexes, as put(int, Object) stores them */
	@Override
	public Object get(int index)
	{
		return get(String.valueOf(index));
	}

	@Override
	public JSONObject put(int index, Object value)
	{
		return put(String.valueOf(index), value);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : _map.entrySet())
		{
			// Before the first member the builder holds only the opening brace, so no comma
			// precedes it.
			if (sb.length() > 1)
				sb.append(',');
			sb.append(JSONParser.quote(e.getKey())).append(':');
			JSONParser.write(sb, e.getValue());
		}
		return sb.append('}').toString();
	}
}
