/*
 * Wraps a DBCP connection pool and serves as a process-wide instance, since each construction sets
 * the object that getBaseFactory returns. createConnection configures the pool, proves it works by
 * opening one connection, and then starts two background threads. One thread calls DBObject.flush
 * every 60 seconds. The other pings every registered "alive" connection every 60 seconds and drops
 * any that fail. shutdown stops both threads, runs a last flush and closes the pool. The static
 * closeAll helpers release a ResultSet, its Statement and its Connection together.
 */
package melvavik.database;

import melvavik.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;

/** Class that hold connection with database, do basic manipulation */
public class DatabaseFactory
{
	protected static Logger _log = Logger.getLogger(DatabaseFactory.class);

	private BasicDataSource _dbSource;

	/**
	 * Each pass borrows a pooled connection and always returns it; an SQLException is ignored so
	 * the loop keeps running. An interrupt during the sleep ends the thread.
	 */
	private Thread FLUSH_THREAD = new Thread()
	{
		@Override
		public void run()
		{
			while(!isInterrupted())
			{
				try
				{
					Connection con = getConnection();
					try
					{
						DBObject.flush(con);
					}
					finally
					{
						con.close();
					}
				}
				catch(SQLException sqe)
				{}
				try
				{
					Thread.sleep(60000L);
				}
				catch(InterruptedException ie)
				{
					break;
				}
			}
		}
	};

	/**
	 * Static and shared by every instance; connections stay registered until a ping on them fails.
	 */
	private static Set<Connection> _alive = Collections.synchronizedSet(new HashSet<Connection>());

	private Thread PING_THREAD = new Thread()
	{
		@Override
		public void run()
		{
			while(!isInterrupted())
			{
				try
				{
					// Collections.synchronizedSet requires callers to lock the set while
					// iterating; this also blocks add calls during a pass.
					synchronized(_alive)
					{
						Iterator<Connection> i = _alive.iterator();
						while(i.hasNext())
							try
							{
								Connection con = i.next();
								// Locking the connection keeps the ping from running alongside
								// other code that synchronizes on the same connection.
								synchronized(con)
								{
									PreparedStatement stm = con.prepareStatement("SELECT 1");
									stm.executeQuery().close();
									stm.close();
								}
							}
							catch(SQLException e)
							{
								// A connection whose ping fails is dropped from the set, not
								// closed.
								i.remove();
							}
					}
					Thread.sleep(60000L);
				}
				catch(InterruptedException ie)
				{
					break;
				}
			}
		}
	};

	protected static DatabaseFactory _instance;

	public static DatabaseFactory getBaseFactory()
	{
		// Returns null until a DatabaseFactory has been constructed.
		return _instance;
	}

	public DatabaseFactory()
	{
		_instance = this;
	}

	public void createConnection(DBConfig config) throws Exception
	{
		createConnection(config.getDataBaseDriver(), config.getDataBaseURL(), config.getDataBaseLogin(), config.getDataBasePassword());
	}

	public void createConnection(String driver, String url, String login, String password) throws Exception
	{
		_dbSource = new BasicDataSource();
		_dbSource.setDriverClassName(driver);
		_dbSource.setUrl(url);
		_dbSource.setUsername(login);
		_dbSource.setPassword(password);

		// Three connections are opened up front. maxWait -1 makes a borrower wait without limit.
		_dbSource.setInitialSize(3);
		_dbSource.setMinIdle(1);
		_dbSource.setMaxIdle(30);
		_dbSource.setMaxWait(-1);

		// maximum number of active connections, -1 = no limit
		_dbSource.setMaxActive(-1);

		_dbSource.setDefaultAutoCommit(true);

		_dbSource.setValidationQuery("SELECT 1");
		_dbSource.setTestWhileIdle(true);
		// Connections left unreturned for 120 seconds can be reclaimed. The evictor runs every 30
		// seconds and validates idle connections with SELECT 1.
		_dbSource.setRemoveAbandoned(true);
		_dbSource.setRemoveAbandonedTimeout(120);
		_dbSource.setTimeBetweenEvictionRunsMillis(30000L);
		try
		{
			// Opening one connection checks the settings before any thread starts; on failure no
			// thread starts and the exception is rethrown.
			_dbSource.getConnection().close();
			_log.debug("DB connection established");
			FLUSH_THREAD.start();
			PING_THREAD.start();
		}
		catch(Exception e)
		{
			_log.error("Error while creating connection ", e);
			throw e;
		}
	}

	public void shutdown()
	{
		try
		{
			// The threads are interrupted first, then a last flush runs on a fresh connection
			// before the pool closes. Any exception skips the remaining steps and is only logged.
			PING_THREAD.interrupt();
			FLUSH_THREAD.interrupt();
			Connection con = getConnection();
			DBObject.flush(con);
			con.close();
			_dbSource.close();
			Thread.sleep(3000);
		}
		catch(Exception sqe)
		{
			_log.error("Error closing database", sqe);
		}
		_log.debug("All connections are closed");
	}

	/* Get normal connection from pool */
	public Connection getConnection() throws SQLException
	{
		return _dbSource.getConnection();
	}

	/* Get checked connection and register it to check thread */
	public Connection getAliveConnection()
	{
		// Registered connections are then checked by the ping thread every 60 seconds.
		Connection con = getConnectionQuitely();
		if(con != null)
			_alive.add(con);
		return con;
	}

	public Connection getConnectionQuitely()
	{
		try
		{
			// Failures are logged and turned into null, so callers must check the result.
			return _dbSource.getConnection();
		}
		catch(SQLException e)
		{
			_log.error("Error getting connection: ", e);
		}
		return null;
	}

	public static void close(Connection con)
	{
		try
		{
			// Close errors are swallowed.
			con.close();
		}
		catch(SQLException e)
		{}
	}

	/* Close statement and it's owner's connection */
	public static void closeAll(Statement stm)
	{
		if(stm == null)
			return;
		try
		{
			// the connection must be taken before the statement is closed
			Connection con = stm.getConnection();
			// The connection is fetched first because it cannot be read from a closed statement.
			if(stm != null)
				stm.close();
			if(con != null)
				con.close();
		}
		catch(SQLException e)
		{}
	}

	/* Close ResultSet, it's Statement and it's owner's Connection */
	public static void closeAll(ResultSet rs)
	{
		if(rs == null)
			return;
		try
		{
			// the statement must be taken before the result set is closed
			Statement stm = rs.getStatement();
			// Closing runs in order: result set, then its statement, then the connection.
			rs.close();
			closeAll(stm);
		}
		catch(SQLException e)
		{}
	}

	public void execute(String sql)
	{
		Connection con = null;
		PreparedStatement stm = null;
		try
		{
			con = getConnection();
			stm = con.prepareStatement(sql);
			// Errors are logged, not rethrown, so the caller cannot tell whether the statement
			// ran; statement and connection are released in finally either way.
			stm.execute();
		}
		catch(SQLException e)
		{
			_log.error("Error execute `" + sql + "`", e);
		}
		finally
		{
			if(stm != null)
				try
				{
					stm.close();
				}
				catch(SQLException e)
				{}
			if(con != null)
				try
				{
					con.close();
				}
				catch(SQLException e)
				{}
		}
	}

	public static boolean ping(Connection con)
	{
		try
		{
			// Runs the same check as the ping thread but on demand, and reports a failure as
			// false.
			PreparedStatement stm = con.prepareStatement("SELECT 1");
			stm.executeQuery().close();
			stm.close();
			return true;
		}
		catch(SQLException e)
		{
			return false;
		}
	}

	public static void setAliveConnection(Connection con)
	{
		// Registers a connection the caller already holds, without the null check that
		// getAliveConnection makes.
		_alive.add(con);
	}
}
