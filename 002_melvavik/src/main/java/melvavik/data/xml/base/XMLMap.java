/*
 * Holds XML-loaded elements in a HashMap under keys that subclasses derive. When createNew
 * receives a node whose name matches the configured one, it builds a new element with the element
 * class's no-argument constructor. addObject then files each element under getKey. Lookup,
 * iteration, emptiness and size all read that one map.
 */
package melvavik.data.xml.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;

public abstract class XMLMap<K, V extends XMLObject> extends XMLList implements Iterable<V>
{
	private String _node;
	private Class<V> _elementClass;
	private Map<K, V> _map = new HashMap<K, V>();
	
	public XMLMap(String node, Class<V> elementClass)
	{
		_node = node;
		_elementClass = elementClass;
	}
	
	@Override
	public Iterator<V> iterator()
	{
		return _map.values().iterator();
	}
	
	public boolean isEmpty()
	{
		return _map.isEmpty();
	}
	
	public V get(Object key)
	{
		return _map.get(key);
	}
	
	public boolean containsKey(Object key)
	{
		return _map.containsKey(key);
	}
	
	public int size()
	{
		return _map.size();
	}

	@Override
	protected XMLObject createNew(String nodeName, NamedNodeMap attr)
	{
		// Any other node name yields null, as does a missing element class or a failed
		// instantiation, whose stack trace is printed.
		if(nodeName.equals(_node))
		{
			try
			{
				if (_elementClass == null)
					return null;
				
				return _elementClass.newInstance();
			} catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		} else
			return null;
	}

	@Override
	public void addObject(XMLObject obj)
	{
		// An element whose key is already present replaces the earlier one, so size counts
		// distinct keys rather than nodes read.
		_map.put(getKey((V) obj), (V) obj);
	}
	
	protected abstract K getKey(V element);
	
}
