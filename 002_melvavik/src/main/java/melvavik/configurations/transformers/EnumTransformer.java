/*
 * Converts config text to a constant of the field's enum type, trying the ordinal first and then
 * the name.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class EnumTransformer implements PropertyTransformer<Enum<?>> {
	
	public static final EnumTransformer SHARED_INSTANCE = new EnumTransformer();

	@Override
	public Enum<?> transform(String value, Field field, Object fieldOwner)
			throws TransformationException {
		@SuppressWarnings("unchecked")
		Class<? extends Enum> clazz = (Class<? extends Enum>)field.getType();
		try{
			try {
				// A number such as "2" returns the constant with ordinal 2; if none has it, as for
				// "-1", the name match below is tried.
				int val = Integer.parseInt(value);
				for (Enum<?> e : clazz.getEnumConstants()) {
					if (e.ordinal() == val)
						return e;
				}
			} catch (NumberFormatException e) {
				// not an ordinal, try by name
			}
			for (Enum<?> e : clazz.getEnumConstants()) {
				// Names match case-insensitively, so "red" finds RED; when nothing matches, the
				// method returns null.
				if (e.name().toUpperCase().equals(value.toUpperCase())) {
					return e;
				}
			}
		}catch(Exception e){
			throw new TransformationException(e);
		}
		return null;
	}

}
