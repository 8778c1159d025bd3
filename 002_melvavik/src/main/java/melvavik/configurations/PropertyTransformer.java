/*
 * Implementations get the field and its owning object besides the text, and report bad text by
 * TransformationException.
 */
package melvavik.configurations;

import java.lang.reflect.Field;

/**
 * Turns the text of a setting into the value of a field.
 */
public interface PropertyTransformer<T>
{
	T transform(String value, Field field, Object fieldOwner) throws TransformationException;
}
