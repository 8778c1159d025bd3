package bsh;

import java.io.Reader;
import java.io.Serializable;

/**
 * Stand-in for the Android build of BeanShell's Interpreter. Scripts are evaluated by the real
 * BeanShell (shaded as bsh.engine); every class that it can't find itself is asked of
 * loadClassFromExternal.
 */
public class Interpreter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final bsh.engine.Interpreter _engine = new bsh.engine.Interpreter();

	public Interpreter()
	{
		_engine.setClassLoader(new ClassLoader(Interpreter.class.getClassLoader())
		{
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException
			{
				Class<?> c = loadClassFromExternal(name);
				if (c == null)
					throw new ClassNotFoundException(name);
				return c;
			}
		});
	}

	public Object eval(Reader in) throws EvalError
	{
		try
		{
			return _engine.eval(in);
		}
		catch (bsh.engine.EvalError e)
		{
			throw new EvalError(e.getMessage(), e);
		}
	}

	/** A class that the interpreter can't find itself, or null */
	public Class<?> loadClassFromExternal(String name)
	{
		return null;
	}
}
