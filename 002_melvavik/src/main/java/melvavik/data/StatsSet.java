/*
 * Keeps values in insertion order. set replaces a key's value and returns the set for chaining,
 * and getString gives null for a missing or null value.
 */
package melvavik.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values, such as the keys that DBObject.load selects a row by.
 */
public class StatsSet
{
	private final Map<String, Object> _set = new LinkedHashMap<String, Object>();

	public Map<String, Object> getSet()
	{
		return _set;
	}

	public String getString(String key)
	{
		Object value = _set.get(key);
		return value == null ? null : value.toString();
	}

	public StatsSet set(String key, Object value)
	{
		_set.put(key, value);
		return this;
	}
}
