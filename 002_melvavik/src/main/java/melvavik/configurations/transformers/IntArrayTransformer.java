/*
 * Parses comma-separated text into an int array, keeping the input order.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;
import melvavik.utils.ArrayUtils;

import java.lang.reflect.Field;

public class IntArrayTransformer implements PropertyTransformer<int[]>{

	public static final IntArrayTransformer SHARED_INSTANCE = new IntArrayTransformer();

	@Override
	public int[] transform(String value, Field field, Object fieldOwner)
			throws TransformationException {
		int[] result = new int[0];
		for (String s : value.split(",")) {
			try {
				// Each piece is trimmed, and pieces that are not integers are dropped, so "1, x,3"
				// gives [1, 3] and an empty string gives an empty array.
				result = ArrayUtils.add(result, Integer.parseInt(s.trim()));
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

}
