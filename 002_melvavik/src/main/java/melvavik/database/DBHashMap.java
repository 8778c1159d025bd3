/*
 * A collection of DBObject elements keyed by each element's hashCode in a Trove int-to-object map.
 * The map is optionally wrapped as synchronized, or supplied by the caller. load, add, contains
 * and remove(Object) all derive the key from hashCode, so an element's hashCode must not change
 * while it is held. Removing an entry also calls the element's own remove(). Iteration walks a
 * snapshot of the keys and skips keys removed since the snapshot.
 */
package melvavik.database;

import melvavik.logger.Logger;

import gnu.trove.TCollections;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class DBHashMap<E extends DBObject> implements IStoreable, Collection<E>
{
	/**
	 * Keys added after the iterator is created are not visited, and removed keys are skipped
	 * through containsKey.
	 */
	private class MapIterator implements Iterator<E>
	{
		private int[] _keys;
		private int _index = -1;
		
		private MapIterator()
		{
			synchronized(_map)
			{
				// The key array is copied while the map's monitor is held.
				_keys = Arrays.copyOf(_map.keys(), _map.keys().length);
			}
		}
		
		@Override
		public boolean hasNext()
		{
			if(getNextIndex() < _keys.length)
				return true;
			
			return false;
		}

		@Override
		public E next()
		{
			// Example: with snapshot keys {5, 9, 12} and 9 removed afterwards, next returns 5,
			// then skips index 1 and returns 12. After that the index becomes 4 (length + 1), so
			// hasNext is false and next returns null rather than throwing.
			_index = getNextIndex();
			if(_index < _keys.length)
				return DBHashMap.this.get(_keys[_index]);
			
			return null;
		}

		@Override
		public void remove()
		{
			// Does nothing before the first next and after exhaustion, when _index is length + 1.
			if(_index < 0 || _index > _keys.length)
				return;
			
			DBHashMap.this.remove(_keys[_index]);
		}

		private int getNextIndex()
		{
			int idx = _index;
			do
			{
				idx++;
				if(idx >= _keys.length)
					return _keys.length+1;
				
			} while(!DBHashMap.this.containsKey(_keys[idx]));
			
			return idx;
		}
	}
	
	/**
	 * Messages are logged under the DatabaseFactory class, not this one.
	 */
	protected static Logger _log = Logger.getLogger(DatabaseFactory.class);
	private TIntObjectMap<E> _map;

	private Class<E> _instanceClass;

	public DBHashMap()
	{
		this(false);
	}

	/**
	 * With shared set, the Trove map is wrapped by TCollections.synchronizedMap; the holder
	 * constructors use the given map as-is.
	 */
	public DBHashMap(boolean shared)
	{
		_map = new TIntObjectHashMap<E>();
		if (shared)
			_map = TCollections.synchronizedMap(_map);
	}

	public DBHashMap(TIntObjectMap<E> holder)
	{
		_map = holder;
	}

	public DBHashMap(TIntObjectMap<E> holder, Class<E> clazz)
	{
		_map = holder;
		_instanceClass = clazz;
	}
	
	public DBHashMap(Class<E> clazz)
	{
		this(clazz, false);
	}
	
	public DBHashMap(Class<E> clazz, boolean shared)
	{
		this(shared);
		_instanceClass = clazz;
	}

	@Override
	public boolean store(Connection con)
	{
		for (E e : this)
			e.store(con);

		return true;
	}

	@Override
	public boolean remove(Connection con)
	{
		for (E e : this)
			e.remove(con);

		return true;
	}

	@Override
	public boolean load(ResultSet rs)
	{
		try
		{
			do
			{
				E o = null;
				if (_instanceClass != null)
					o = _instanceClass.newInstance();
				else
					o = constructElement(rs);

				if (o != null && o.load(rs))
					put(o.hashCode(), o);
			} while (rs.next());

			return true;
		} catch (Exception e)
		{
			_log.error("Error loading "+getClass().getName()+":", e);
			return false;
		}
	}

	public E put(int key, E value)
	{
		return _map.put(key, value);
	}

	/**
	 * A present element is taken out of the map and then has its own remove() called.
	 */
	public E remove(int key)
	{
		E result = _map.remove(key);
		if (result != null)
			result.remove();

		return result;
	}

	public E remove(E key)
	{
		if (key == null)
			return null;

		return remove(key.hashCode());
	}

	@Override
	public void clear()
	{
		try
		{
			// Uses one connection for all deletions, then empties the map.
			Connection con = DatabaseFactory.getBaseFactory().getConnection();
			try
			{
				// remove(Connection) only calls remove(con) on each element; the map is emptied
				// afterwards without calling each element's no-argument remove().
				remove(con);
				_map.clear();
			} finally
			{
				con.close();
			}
		} catch (SQLException e)
		{
			_log.error("Error clearing " + getClass().getName() + ":", e);
		}
	}
	
	protected E constructElement(ResultSet rs)
	{
		return null;
	}

	@Override
	public boolean add(E o)
	{
		if(o == null)
			return false;
		
		// An element with the same hashCode is replaced by put, yet add still reports false.
		if(put(o.hashCode(), o) == null)
			return true;
		
		return false;
	}

	public E get(int key)
	{
		return _map.get(key);
	}

	public boolean containsKey(int key)
	{
		return _map.containsKey(key);
	}

	@Override
	public Iterator<E> iterator()
	{
		return new MapIterator();
	}

	public void forEachValue(TObjectProcedure<E> functor)
	{
		_map.forEachValue(functor);
	}

	@Override
	public int size()
	{
		return _map.size();
	}

	@Override
	public boolean isEmpty()
	{
		return _map.isEmpty();
	}

	@Override
	public boolean contains(Object o)
	{
		if(o == null)
			return false;
		
		// Matches by hashCode alone, so any object with an equal hashCode counts as contained.
		return _map.containsKey(o.hashCode());
	}

	@Override
	public Object[] toArray()
	{
		return _map.valueCollection().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a)
	{
		return _map.valueCollection().toArray(a);
	}

	@Override
	public boolean remove(Object o)
	{
		if(o == null)
			return false;
		
		if(remove(o.hashCode()) != null)
			return true;
		
		return false;
	}
	
	@Override
	public boolean containsAll(Collection<?> c)
	{
		for(Object o : c)
		{
			if(!contains(o))
				return false;
		}
		return true;
	}
	
	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		// Returns true whether or not anything was added; removeAll below likewise always returns
		// true.
		for(E o : c)
			add(o);
		
		return true;
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		for(Object o : c)
			remove(o);
		
		return true;
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		//Not implemented
		return false;
	}
}
