/*
 * Parses by recursive descent over one string with a single cursor, _pos. readObject and readArray
 * call readValue for each member, and readValue calls them back for nested values. Every reader
 * leaves the cursor just past what it consumed. Callers read one top-level value, then call end()
 * to reject trailing text. The static helpers convert values for the typed getters and write
 * values back as text.
 */
package melvavik.json;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * Reads and writes standard JSON text for JSONObject and JSONArray.
 */
class JSONParser
{
	private final String _text;
	/**
	 * Index of the next unread character; error messages report it.
	 */
	private int _pos;

	JSONParser(String text)
	{
		if (text == null)
			throw new JSONException("Null JSON text");
		_text = text;
	}

	private JSONException error(String message)
	{
		return new JSONException(message + " at " + _pos);
	}

	/**
	 * Skips whitespace and peeks at the next character without consuming it; at the end of the
	 * text it throws.
	 */
	private char next()
	{
		while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos)))
			_pos++;
		if (_pos >= _text.length())
			throw error("Unexpected end of text");
		return _text.charAt(_pos);
	}

	private void expect(char c)
	{
		if (next() != c)
			throw error("Expected '" + c + "'");
		_pos++;
	}

	void end()
	{
		while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos)))
			_pos++;
		if (_pos < _text.length())
			throw error("Unexpected text");
	}

	JSONObject readObject()
	{
		JSONObject o = new JSONObject();
		expect('{');
		if (next() == '}')
		{
			_pos++;
			return o;
		}
		do
		{
			// Only quoted keys are accepted; readString starts at the quote that next() found.
			if (next() != '"')
				throw error("Expected a key");
			String key = readString();
			expect(':');
			o.put(key, readValue());
		} while (separator('}'));
		return o;
	}

	JSONArray readArray()
	{
		JSONArray a = new JSONArray();
		expect('[');
		if (next() == ']')
		{
			_pos++;
			return a;
		}
		do
			a.put(readValue());
		while (separator(']'));
		return a;
	}

	/** true after a comma, false after the closing bracket */
	private boolean separator(char close)
	{
		char c = next();
		_pos++;
		if (c == ',')
			return true;
		if (c != close)
			throw error("Expected ',' or '" + close + "'");
		return false;
	}

	private Object readValue()
	{
		char c = next();
		if (c == '{')
			return readObject();
		if (c == '[')
			return readArray();
		if (c == '"')
			return readString();
		int start = _pos;
		// A bare word runs until a comma, a closing bracket or brace, or whitespace; '[1, abc]'
		// fails as Unexpected value 'abc' at 4.
		while (_pos < _text.length() && ",]} \t\r\n".indexOf(_text.charAt(_pos)) < 0)
			_pos++;
		String word = _text.substring(start, _pos);
		if (word.equals("true"))
			return Boolean.TRUE;
		if (word.equals("false"))
			return Boolean.FALSE;
		if (word.equals("null"))
			return null;
		try
		{
			if (word.matches("-?\\d+"))
			{
				long l = Long.parseLong(word);
				// Whole numbers come back as Integer when they fit, else as Long: 5 gives an
				// Integer, 2147483648 a Long.
				if (l == (int) l)
					return (int) l;
				return l;
			}
			// Fractions and exponents give a Double. Digits too long for a long, such as twenty
			// nines, also end as a Double through the catch.
			if (word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))
				return Double.parseDouble(word);
		}
		catch (NumberFormatException e)
		{
			// too long for a long: read as a double
			return Double.parseDouble(word);
		}
		// The cursor goes back to the word's start, so the error points at it.
		_pos = start;
		throw error("Unexpected value '" + word + "'");
	}

	private String readString()
	{
		StringBuilder sb = new StringBuilder();
		// Called with the cursor on the opening quote, which is skipped.
		_pos++;
		while (true)
		{
			if (_pos >= _text.length())
				throw error("Unterminated string");
			char c = _text.charAt(_pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			if (_pos >= _text.length())
				throw error("Unterminated string");
			c = _text.charAt(_pos++);
			switch (c)
			{
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (_pos + 4 > _text.length())
						throw error("Bad escape");
					try
					{
						sb.append((char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
					}
					catch (NumberFormatException e)
					{
						throw error("Bad escape");
					}
					_pos += 4;
					break;
				// Any other escaped character stands for itself, so \" gives ", \\ gives \ and \/
				// gives /.
				default: sb.append(c);
			}
		}
	}

	static Number toNumber(Object o, String key)
	{
		if (o instanceof Number)
			return (Number) o;
		try
		{
			// Other values convert through their trimmed text, so " 7 " gives 7.0; null reads as
			// the text null and throws.
			return Double.valueOf(String.valueOf(o).trim());
		}
		catch (NumberFormatException e)
		{
			throw new JSONException("[" + key + "] is not a number");
		}
	}

	static String quote(String s)
	{
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
		{
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if (c < ' ')
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** Writes a value as JSON: maps as objects, collections and arrays as arrays, other objects as their text */
	static void write(StringBuilder sb, Object value)
	{
		// null, Boolean and nested JObject values already print as JSON through their own text.
		if (value == null || value instanceof Boolean || value instanceof JObject)
			sb.append(value);
		else if (value instanceof Number)
		{
			double d = ((Number) value).doubleValue();
			// JSON has no literal for NaN or infinity, so these are written as quoted text, such
			// as "NaN".
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? quote(value.toString()) : value.toString());
		}
		else if (value instanceof Map)
		{
			// Map keys become text through String.valueOf, and the copy is written by
			// JSONObject.toString.
			JSONObject o = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				o.put(String.valueOf(e.getKey()), e.getValue());
			sb.append(o);
		}
		else if (value instanceof Iterable)
		{
			JSONArray a = new JSONArray();
			for (Object o : (Iterable<?>) value)
				a.put(o);
			sb.append(a);
		}
		else if (value.getClass().isArray())
		{
			JSONArray a = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++)
				a.put(Array.get(value, i));
			sb.append(a);
		}
		else
			sb.append(quote(value.toString()));
	}
}
