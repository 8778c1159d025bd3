/*
 * An ArrayList of DBObject elements that also stores, deletes and loads itself. store and
 * remove(Connection) hand one connection to each element in turn. load builds one element per
 * result-set row. clear opens a connection from the base factory to delete every element, then
 * empties the list.
 */
package melvavik.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DBCollection<E extends DBObject> extends ArrayList<E> implements IStoreable
{
	private static final long serialVersionUID = -563779357529372612L;
	private Class<E> _instanceClass;

	public DBCollection()
	{
	}
	
	public DBCollection(Class<E> clazz)
	{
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

		super.clear();

		return true;
	}

	@Override
	public boolean load(ResultSet rs)
	{
		try
		{
			// The do-while reads the current row before calling next, so the caller must already
			// have moved rs onto the first row.
			do
			{
				E o = null;
				if (_instanceClass != null)
					o = _instanceClass.newInstance();
				else
					o = constructElement(rs);

				// A null element or one whose load fails is skipped; any exception ends the loop
				// with false and keeps the elements added so far.
				if (o != null && o.load(rs))
					add(o);
			} while (rs.next());

			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	@Override
	public boolean remove(Object o)
	{
		// The element's own remove() runs only if it was actually in the list.
		if (super.remove(o))
		{
			((DBObject) o).remove();
			return true;
		}

		return false;
	}

	@Override
	public void clear()
	{
		try
		{
			Connection con = DatabaseFactory.getBaseFactory().getConnection();
			try
			{
				remove(con);
			} finally
			{
				con.close();
			}
		} catch (SQLException e)
		{
			DBObject._log.error("Error clearing " + getClass().getName() + ":", e);
		}
	}
	
	/**
	 * Default returns null, so without an instance class every row is skipped.
	 */
	protected E constructElement(ResultSet rs)
	{
		return null;
	}
}
