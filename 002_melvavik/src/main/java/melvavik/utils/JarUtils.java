/*
 * Looks up a method by name alone, climbing the superclass chain; among same-named overloads,
 * whichever getDeclaredMethods lists first is returned.
 */
package melvavik.utils;

import java.lang.reflect.Method;

public class JarUtils
{
	/** The first method of that name declared on the class or one of its superclasses, or null */
	public static Method getMethod(Class<?> clazz, String name)
	{
		for (Class<?> c = clazz; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name))
					return m;
		return null;
	}
}
