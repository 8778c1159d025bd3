/*
 * Declares the logging levels as abstract methods and hands out loggers through one static
 * factory. init must set that factory before any getLogger call, because getLogger delegates
 * straight to it and throws NullPointerException while it is null.
 */
package melvavik.logger;

public abstract class Logger 
{
	private static LoggerFactory _factory;
	
	public static interface LoggerFactory
	{
		public abstract Logger getLogger(String name);
	}
	
	public abstract void error(String message);	
	public abstract void error(String message, Throwable e);
	public abstract void warn(String message);	
	public abstract void warn(String message, Throwable e);
	public abstract void debug(String message);
	public abstract void debug(String message, Throwable e);
	public abstract void info(String message);
	public abstract void info(String message, Throwable e);
	
	public static void init(LoggerFactory factory)
	{
		// Replaces any earlier factory; loggers obtained before this call stay with the old one.
		_factory = factory;
	}
	
	public static Logger getLogger(final Class<?> clazz)
	{
		// Uses the fully qualified name, e.g. melvavik.utils.BitStream, as the logger name.
		return getLogger(clazz.getName());
	}
	
	public static Logger getLogger(final String name)
	{
		return _factory.getLogger(name);
	}
}
