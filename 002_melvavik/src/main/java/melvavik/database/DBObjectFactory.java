/*
 * Loads row-backed objects for named factories whose data sources are defined in dao.xml. The XML
 * file is read once, when the class is first initialised, into a shared map keyed by factory name.
 * Each subclass constructor looks up its own entry by name. load() then builds SQL from that entry
 * and binds each placeholder through getQueryParameter. For every row it creates an element with
 * constructElement, fills it with load(rs) and hands it to onLoad.
 */
package melvavik.database;

import melvavik.annotations.XmlField;
import melvavik.configurations.ConfigFile;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;

public abstract class DBObjectFactory<E extends DBObject>
{
	private static class DBObjectFactoryInfo extends XMLObject
	{
		@XmlField(propertyName = "name")
		private String _name;
		@XmlField(propertyName = "name", nodeName = "table")
		private String _table;
		@XmlField(nodeName = "query")
		private String _query;
	}

	/**
	 * Shared by all factories; a later factory entry with the same name replaces the earlier one.
	 */
	private static Map<String, DBObjectFactoryInfo> _infos = new HashMap<>();
	private final Class<E> _clazz;
	private DBObjectFactoryInfo _info;

	static
	{
		// Runs once before any constructor can read _infos; if dao.xml is absent the map stays
		// empty and every factory ends up without a definition.
		new Loader().load();
	}

	private static class Loader extends XMLFile
	{
		@Override
		public void addObject(XMLObject obj)
		{
			DBObjectFactoryInfo info = (DBObjectFactoryInfo) obj;
			_infos.put(info._name, info);
		}

		@Override
		protected XMLObject createNew(String node, NamedNodeMap attributes)
		{
			if(node.equals("factory"))
				return new DBObjectFactoryInfo();
			return null;
		}

		public void load()
		{
			File f = new File(ConfigFile.CONFIG_FOLDER, "dao.xml");
			if(f.exists())
				parseFile(f);
		}
	}

	protected DBObjectFactory(String factoryName, Class<E> elementClass)
	{
		_info = _infos.get(factoryName);
		_clazz = elementClass;
		// A missing definition only prints a warning; _info stays null, which makes load() a
		// no-op.
		if(_info == null)
		{
			System.err.println("Can't find defenition for DBObject factory '" + factoryName + "'. Check  your " + ConfigFile.CONFIG_FOLDER + "dao.xml");
		}
	}

	protected abstract void onLoad(E element);

	/**
	 * Receives a 1-based placeholder index and returns the string bound to it.
	 */
	protected abstract String getQueryParameter(int index);

	/** Loads every row of the configured table or query and passes each loaded element to onLoad */
	public void load()
	{
		if(_info == null)
			return; // do nothing

		String sql;

		// A table takes precedence over a query; table "items" gives "SELECT * FROM items".
		if(_info._table != null)
			sql = "SELECT * FROM " + _info._table;
		else
			sql = _info._query;

		if(sql == null)
		{
			System.err.println("No data source defined for factory '" + _info._name + '"');
			return;
		}

		Connection con = null;

		try
		{
			con = DatabaseFactory.getBaseFactory().getConnection();
			PreparedStatement stm = con.prepareStatement(sql);
			// Every placeholder is bound as a string; for "WHERE a=? AND b=?" this calls
			// getQueryParameter(1) and then getQueryParameter(2).
			for(int i = 0; i < stm.getParameterMetaData().getParameterCount(); i++)
			{
				stm.setString(i + 1, getQueryParameter(i + 1));
			}

			ResultSet rs = stm.executeQuery();
			try
			{
				while(rs.next())
				{
					// An exception on any row ends the whole load, but rows handled before it have
					// already reached onLoad.
					try
					{
						@SuppressWarnings("unchecked")
						E object = constructElement(rs);
						// A row is skipped when no element is constructed or when the element's
						// load rejects the row.
						if(object != null && object.load(rs))
							onLoad(object);
					}
					catch(Exception e)
					{
						System.err.println("Error instancing class '" + _clazz.getName() + "' from '" + _info._name + "'");
						e.printStackTrace();
						return;
					}
				}
			}
			finally
			{
				// Also closes the statement and its connection, returning the connection to the
				// pool.
				DatabaseFactory.closeAll(rs);
			}
		}
		catch(SQLException e)
		{
			System.err.println("Error loading factory '" + _info._name + "'");
			e.printStackTrace();
			if(con != null)
				DatabaseFactory.close(con);
		}
	}

	protected E constructElement(ResultSet rs) throws Exception
	{
		// The default creates each element through the class's no-argument constructor; override
		// this to pick the instance per row.
		return _clazz.newInstance();
	}

}
