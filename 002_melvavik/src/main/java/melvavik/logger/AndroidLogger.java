/*
 * Bridges the abstract Logger to android.util.Log. Its factory method builds an ALogger for the
 * requested name, and each level method forwards to the matching Log call, using that name as the
 * tag.
 */
package melvavik.logger;

import android.util.Log;

public class AndroidLogger implements Logger.LoggerFactory
{
	/**
	 * Shared instance; since it is a Logger.LoggerFactory, it can be passed to Logger.init.
	 */
	public final static AndroidLogger INSTANCE = new AndroidLogger(); 
	
	@Override
	public Logger getLogger(String name) 
	{
		// Makes a new ALogger on every call with no caching, so two requests for the same name
		// give separate objects with the same tag.
		return new ALogger(name);
	}
	
	public class ALogger extends Logger
	{
		private final String _tag;
		
		public ALogger(String tag)
		{
			_tag = tag;
		}
		
		@Override
		public void error(String message) 
		{
			Log.e(_tag, message);
		}
		
		@Override
		public void error(String message, Throwable e) 
		{
			Log.e(_tag, message, e);
		}
		
		@Override
		public void warn(String message) 
		{
			Log.w(_tag, message);
		}
		
		@Override
		public void warn(String message, Throwable e) 
		{
			Log.w(_tag, message, e);
		}
		
		@Override
		public void debug(String message) 
		{
			Log.d(_tag, message);
		}
		
		@Override
		public void debug(String message, Throwable e) 
		{
			Log.d(_tag, message, e);			
		}
		
		@Override
		public void info(String message) 
		{
			Log.i(_tag, message);			
		}
		
		@Override
		public void info(String message, Throwable e) 
		{
			Log.i(_tag, message, e);
		}
	}
}
