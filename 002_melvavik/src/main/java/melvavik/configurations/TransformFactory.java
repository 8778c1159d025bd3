/*
 * Maps a field's declared type to a PropertyTransformer. Plain types come from a static table
 * filled once at class load. Other types are matched by kind in a fixed order, and null means no
 * transformer fits. getTransformer(Field) only forwards the field's type.
 */
package melvavik.configurations;

import melvavik.configurations.transformers.EnumTransformer;
import melvavik.configurations.transformers.IntArrayTransformer;
import melvavik.configurations.transformers.ObjectTransformer;
import melvavik.configurations.transformers.TIntStringMapTransformer;
import melvavik.json.JObject;

import gnu.trove.map.TIntObjectMap;

import java.io.Externalizable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the transformer that turns a setting's text into a value of a field's type.
 */
public class TransformFactory
{
	/**
	 * Filled only by the static block; one shared transformer serves both a primitive and its
	 * wrapper.
	 */
	private static final Map<Class<?>, PropertyTransformer<?>> BASIC = new HashMap<Class<?>, PropertyTransformer<?>>();
	private static final TIntStringMapTransformer INT_STRING_MAP = new TIntStringMapTransformer();

	private interface Parser
	{
		Object parse(String value) throws Exception;
	}

	private static void register(Parser parser, Class<?>... types)
	{
		// Field and owner are ignored. Any exception from parsing, such as NumberFormatException,
		// comes out as a TransformationException.
		PropertyTransformer<Object> t = (value, field, owner) -> {
			try
			{
				return parser.parse(value);
			}
			catch (Exception e)
			{
				throw new TransformationException(e);
			}
		};
		for (Class<?> type : types)
			BASIC.put(type, t);
	}

	static
	{
		register(value -> value, String.class);
		// Numbers are trimmed first, so ' 12 ' gives 12, while String values are kept untrimmed.
		register(value -> Integer.valueOf(value.trim()), int.class, Integer.class);
		register(value -> Long.valueOf(value.trim()), long.class, Long.class);
		register(value -> Short.valueOf(value.trim()), short.class, Short.class);
		register(value -> Byte.valueOf(value.trim()), byte.class, Byte.class);
		register(value -> Double.valueOf(value.trim()), double.class, Double.class);
		register(value -> Float.valueOf(value.trim()), float.class, Float.class);
		// Boolean.valueOf never fails: only true, in any letter case, gives true, so 'yes' gives
		// false.
		register(value -> Boolean.valueOf(value.trim()), boolean.class, Boolean.class);
		// Takes the first character; empty text throws, which becomes a TransformationException.
		register(value -> value.charAt(0), char.class, Character.class);
	}

	public static PropertyTransformer<?> getTransformer(Field field)
	{
		return getTransformer(field.getType());
	}

	/** The transformer for values of the type, null when there is none */
	public static PropertyTransformer<?> getTransformer(Class<?> type)
	{
		PropertyTransformer<?> t = BASIC.get(type);
		if (t != null)
			return t;
		if (type.isEnum())
			return EnumTransformer.SHARED_INSTANCE;
		if (type == int[].class)
			return IntArrayTransformer.SHARED_INSTANCE;
		// Any TIntObjectMap, whatever its value type, gets the int-to-string map transformer.
		if (TIntObjectMap.class.isAssignableFrom(type))
			return INT_STRING_MAP;
		if (JObject.class.isAssignableFrom(type) || Externalizable.class.isAssignableFrom(type))
			return ObjectTransformer.SHARED_INSTANCE;
		return null;
	}
}
