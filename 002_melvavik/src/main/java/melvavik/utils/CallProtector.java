/*
 * On construction, checks whether the given class appears anywhere on the current call stack. If
 * it does not, prints to standard error the first frame outside CallProtector, which is the code
 * that built it.
 */
package melvavik.utils;

public class CallProtector
{
	public CallProtector(Class<?> caller)
	{
		final Throwable stack = new Throwable();
		stack.fillInStackTrace();
		
		boolean isCallOk = false;
		for(final StackTraceElement element : stack.getStackTrace())
		{
			if(element.getClassName().equals(caller.getName()))
			{
				isCallOk = true;
				break;
			}
		}
		
		if(!isCallOk)
		{
			System.err.println("!!ERROR: You can't call this methods instead:");
			for(final StackTraceElement element : stack.getStackTrace())
			{
				if(element.getClassName().equals(CallProtector.class.getName()))
					continue;
				
				System.err.println("\t" + element.getClassName() + "." + element.getMethodName());
				break;
			}
		}
	}
}
