/*
 * Holds elements in a list in the order put; parsing is done by JSONParser, and writing by
 * JSONParser.write for each element. Index access throws JSONException rather than
 * IndexOutOfBoundsException. pack converts an element to a method parameter type.
 */
package melvavik.json;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON array.
 */
public class JSONArray extends JObject
{
	private final List<Object> _list = new ArrayList<Object>();

	public JSONArray()
	{
	}

	public JSONArray(String text)
	{
		JSONParser parser = new JSONParser(text);
		JSONArray a = parser.readArray();
		// Rejects text after the closing bracket, so '[1] x' fails.
		parser.end();
		_list.addAll(a._list);
	}

	@Override
	public int length()
	{
		return _list.size();
	}

	@Override
	public Object get(int index)
	{
		if (index < 0 || index >= _list.size())
			throw new JSONException("JSONArray[" + index + "] not found");
		return _list.get(index);
	}

	public String getString(int index)
	{
		Object o = get(index);
		if (o == null)
			throw new JSONException("JSONArray[" + index + "] is null");
		return o.toString();
	}

	public JSONArray put(Object value)
	{
		_list.add(value);
		return this;
	}

	@Override
	public JSONArray put(int index, Object value)
	{
		// Pads with nulls up to the index: put(2, x) on an empty array gives [null,null,x].
		while (_list.size() <= index)
			_list.add(null);
		_list.set(index, value);
		return this;
	}

	@Override
	public JSONArray put(String key, Object value)
	{
		// A non-numeric key throws NumberFormatException.
		return put(Integer.parseInt(key), value);
	}

	/**
	 * The element at index as an argument of the given parameter type: String, a primitive or
	 * its wrapper; any other type gets the element as it is.
	 */
	public Object pack(int index, Class<?> type)
	{
		Object o = get(index);
		String key = String.valueOf(index);
		if (type == String.class)
			return o == null ? null : o.toString();
		if (type == int.class || type == Integer.class)
			return JSONParser.toNumber(o, key).intValue();
		if (type == long.class || type == Long.class)
			return JSONParser.toNumber(o, key).longValue();
		if (type == double.class || type == Double.class)
			return JSONParser.toNumber(o, key).doubleValue();
		if (type == float.class || type == Float.class)
			return JSONParser.toNumber(o, key).floatValue();
		if (type == short.class || type == Short.class)
			return JSONParser.toNumber(o, key).shortValue();
		if (type == byte.class || type == Byte.class)
			return JSONParser.toNumber(o, key).byteValue();
		if (type == boolean.class || type == Boolean.class)
			return o instanceof Boolean ? o : Boolean.valueOf(String.valueOf(o));
		if (type == char.class || type == Character.class)
			return String.valueOf(o).charAt(0);
		return o;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < _list.size(); i++)
		{
			if (i > 0)
				sb.append(',');
			JSONParser.write(sb, _list.get(i));
		}
		return sb.append(']').toString();
	}
}
