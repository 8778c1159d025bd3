package bsh;

/**
 * Stand-in for the Android build of BeanShell's EvalError: a script that can't be evaluated.
 */
public class EvalError extends Exception
{
	private static final long serialVersionUID = 1L;

	public EvalError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
